/*
 * Fills the dwelling, threats and events-with-reparation forms and checks the dialog and the row
 * each one saves for a household. The helpers vivienda, amenazas and reparacion are also used by
 * SincronizacionTest. vivienda types the head's document into its form, while amenazas and
 * reparacion set the static Config.CC_JEFE before the screen opens, and the rows saved afterwards
 * carry that value. A second dwelling or threats registration for the same head is expected to be
 * refused as a duplicate.
 */
package org.brivibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckedTextView;

import org.junit.Test;

import datos.Config;

/** The dwelling, the threats and the conflict events with reparation of a household. */
public class SeccionesTest extends Pantallas {

    static Activity vivienda(String ccjefe) {
        Activity form = abrirDesdeMenu("Vivienda");
        escribir(form, R.id.ccjefe, ccjefe);
        elegir(form, R.id.departamento_vivienda, "052");
        escribir(form, R.id.municipio_vivienda, "0006 TUMACO");
        elegir(form, R.id.tenencia, "ARRENDADA");
        return tocar(form, "Registrar");
    }

    static Activity amenazas(String ccjefe) {
        // Set before abrirDesdeMenu builds the screen; the saved threats row is expected to carry
        // this document.
        Config.CC_JEFE = ccjefe;
        Activity form = abrirDesdeMenu("Amenazas");
        elegir(form, R.id.actor, "PARAMILITARES");
        elegir(form, R.id.numamenazas, "2");
        escribir(form, R.id.detalles, "Llamadas");
        return tocar(form, "Registrar");
    }

    /**
     * hechos are labels of event toggles, each tapped once to check it; none may be given, as
     * SincronizacionTest does.
     */
    static Activity reparacion(String ccjefe, String... hechos) {
        Config.CC_JEFE = ccjefe;
        Activity form = abrirDesdeMenu("Hechos y reparación");
        for (String hecho : hechos) {
            tocar(form, hecho);
        }
        elegir(form, R.id.actor, "GUERRILLA");
        elegir(form, R.id.muertos, "1");
        return tocar(form, "Registrar");
    }

    @Test
    public void registrarVivienda() {
        // Cleared first, so the later check that Config.CC_JEFE holds CC4001 shows that the
        // registration put it there.
        Config.CC_JEFE = "";
        // A single space counts as no document.
        Activity sinJefe = vivienda(" ");
        assertEquals("Upps!: Debe ingresar el número de documento del jefe del hogar.", dialogo());

        Activity form = vivienda("CC4001");
        assertEquals("Registro exitoso!: La vivienda fue registrada.", dialogo());
        assertEquals("CC4001", Config.CC_JEFE);
        // Choice 052 is stored as 52 and the typed 0006 TUMACO as 6.
        assertEquals("CC4001|52|6|ARRENDADA", fila(filas(form,
                "SELECT ccjefe, departamento_vivienda, municipio_vivienda, tenencia FROM vivienda")));
        // Only one dwelling row exists, so the blank attempt saved nothing.
        assertEquals(1, filas(sinJefe, "SELECT * FROM vivienda").getCount());
        Activity siguiente = siguiente(form);
        assertTrue(siguiente instanceof AmenazasActivity);
        // The threats screen that follows is expected to show the same head's document.
        assertEquals("CC4001", texto(siguiente, R.id.ccjefe));

        vivienda("CC4001");
        assertEquals("Registro duplicada!: La vivienda ya se encuentra registrada.", dialogo());
    }

    @Test
    public void registrarAmenazas() {
        Activity form = amenazas("CC5001");
        assertEquals("Registro exitoso!: Las amenazas fueron registradas.", dialogo());
        // The helper sets only actor, count and details; amenazas, amenazados and denuncia hold
        // SI, JEFE(A) DE HOGAR and SI without being touched.
        assertEquals("CC5001|SI|PARAMILITARES|JEFE(A) DE HOGAR|2|SI|Llamadas", fila(filas(form,
                "SELECT ccjefe, amenazas, actor, amenazados, numamenazas, denuncia, detalles FROM amenazas")));
        amenazas("CC5001");
        assertEquals("Registro duplicada!: La amenaza ya se encuentra registrada.", dialogo());
    }

    @Test
    public void registrarHechosYReparacion() {
        Config.CC_JEFE = "CC6001";
        Activity form = abrirDesdeMenu("Hechos y reparación");
        // The event toggles are CheckedTextViews that flip on each tap: Despojo is checked and
        // then unchecked, leaving only Masacre.
        CheckedTextView despojo = form.findViewById(R.id.despojo);
        CheckedTextView masacre = form.findViewById(R.id.masacre);
        tocar(form, "Despojo territorial");
        tocar(form, "Masacre");
        assertTrue(despojo.isChecked() && masacre.isChecked());
        tocar(form, "Despojo territorial");
        assertFalse(despojo.isChecked());

        elegir(form, R.id.actor, "GUERRILLA");
        elegir(form, R.id.muertos, "1");
        elegir(form, R.id.reparacion, "NO");
        tocar(form, "Registrar");
        assertEquals("Registro exitoso!: La reparación fue registradas.", dialogo());
        // Unchecked events are saved as empty text, not NULL, which fila would print as null, and
        // the checked one as its label: nine empty columns after CC6001, Masacre, two more empty
        // ones, then actor, deaths and reparation.
        assertEquals("CC6001||||||||||Masacre|||GUERRILLA|1|NO", fila(filas(form,
                "SELECT ccjefe, desplazamiento, despojo, desaparicion, perdidabienes, confinamiento, reclutamiento,"
                        + " amenaza, terrorismo, tortura, masacre, secuestro, sexual, actor, muertos, reparacion FROM reparacion")));
    }
}
