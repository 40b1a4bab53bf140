/*
 * Drives the head-of-household and family-member forms through the menu and checks what they save
 * in the victimas table, in the afrodes preferences and in the on-phone list. The helpers jefe and
 * familiar fill a whole form, tap Registrar and return that same screen, so a caller can read the
 * dialog, query the database or follow the next started screen; SincronizacionTest reuses them.
 * familiar types no head document, so it only works after a jefe call in the same test, whose
 * document the family form then shows prefilled. Each helper signs in again through
 * Pantallas.menu, so the surveyor saved with each row is the one that sign-in gives.
 */
package org.brivibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;

/** The household head, the family members and the list of victims kept on the phone. */
public class HogarTest extends Pantallas {

    /**
     * Choices are picked by the start of their text, so "076" selects the department answer that
     * begins with that code, while both municipalities are typed as code and name.
     */
    static Activity jefe(String documento, String nombre, String municipio) {
        Activity form = abrirDesdeMenu("Jefe de hogar");
        elegir(form, R.id.tipodoc, "CC");
        escribir(form, R.id.documento, documento);
        escribir(form, R.id.nombre, nombre);
        escribir(form, R.id.dia, "7");
        elegir(form, R.id.mes, "03");
        escribir(form, R.id.anio, "1980");
        elegir(form, R.id.departamento, "076");
        escribir(form, R.id.municipio, municipio);
        escribir(form, R.id.muni_origen, "0003 QUIBDÓ");
        elegir(form, R.id.trabaja, "NO");
        return tocar(form, "Registrar");
    }

    static Activity familiar(String documento, String nombre) {
        Activity form = abrirDesdeMenu("Familiar");
        elegir(form, R.id.tipodoc, "TI");
        escribir(form, R.id.documento, documento);
        escribir(form, R.id.nombre, nombre);
        elegir(form, R.id.parentesco, "HIJO");
        escribir(form, R.id.municipio, "0002 BUENAVENTURA");
        escribir(form, R.id.muni_origen, "0002 BUENAVENTURA");
        return tocar(form, "Registrar");
    }

    @Test
    public void registrarJefeDeHogar() {
        Activity form = jefe("1001", "María Rivas", "0002 BUENAVENTURA");
        assertEquals("Registro exitoso!: La víctima fue registrada.", dialogo());
        Cursor c = filas(form, "SELECT parentesco, ccjefe, fecha_nacimiento, departamento, municipio, municipio_origen,"
                + " trabaja, encuestador FROM victimas WHERE tipodoc='CC' AND documento='1001'");
        assertEquals(1, c.getCount());
        // Worked example: day 7, month 03 and year 1980 are stored as 1980/03/7 with the day
        // unpadded, choice 076 as 76, the typed 0002 BUENAVENTURA and 0003 QUIBDÓ as 2 and 3, and
        // ccjefe as type joined to number, CC1001; the surveyor comes from the sign-in in
        // Pantallas.menu.
        assertEquals("JEFE(A) DE HOGAR|CC1001|1980/03/7|76|2|3|NO|Ana", fila(c));
        SharedPreferences prefs = form.getSharedPreferences("afrodes", Context.MODE_PRIVATE);
        assertEquals("CC1001", prefs.getString("CCJEFE", ""));
        assertEquals("María Rivas", prefs.getString("NOMBREJEFE", ""));
        assertEquals("Ana", prefs.getString("ENCUESTADOR", ""));
        // After a success the form opens a fresh copy of itself, so the document field is empty
        // for the next head.
        Activity nuevo = siguiente(form);
        assertTrue(nuevo instanceof JefeHogarActivity);
        assertEquals("", texto(nuevo, R.id.documento));

        // Same CC1001 under another name: the different name does not avoid the duplicate message.
        jefe("1001", "Otra Persona", "0002 BUENAVENTURA");
        assertEquals("Registro duplicado!: La víctima ya se encuentra registrada.", dialogo());
        // A municipality typed without its leading code is refused, and the row count for 1002
        // shows nothing was saved.
        Activity sinCodigo = jefe("1002", "Pedro Mena", "BUENAVENTURA");
        assertTrue(dialogo().startsWith("Upps!"));
        assertEquals(0, filas(sinCodigo, "SELECT * FROM victimas WHERE documento='1002'").getCount());
    }

    @Test
    public void registrarFamiliaresDelJefe() {
        jefe("2001", "Rosa Mina", "0006 TUMACO");
        Activity form = abrirDesdeMenu("Familiar");
        // The family form opened after a head's registration is expected to show that head's
        // document, the surveyor and a title with the head's name.
        assertEquals("CC2001", texto(form, R.id.ccjefe));
        assertEquals("Ana", texto(form, R.id.encuestador));
        assertEquals("Familiar de Rosa Mina", texto(form, R.id.titulo));

        familiar("2002", "Luis Mina");
        assertEquals("Registro exitoso!: El familiar fue registrado.", dialogo());
        Activity ultimo = familiar("2003", "Ana Mina");
        assertEquals("Registro exitoso!: El familiar fue registrado.", dialogo());
        // The head's own row also carries ccjefe CC2001, so it is part of the group; HIJO, chosen
        // by prefix, is saved as the full answer HIJO(A).
        Cursor c = filas(ultimo, "SELECT group_concat(tipodoc || documento || ':' || parentesco) FROM victimas WHERE ccjefe='CC2001'");
        assertEquals("CC2001:JEFE(A) DE HOGAR,TI2002:HIJO(A),TI2003:HIJO(A)", c.getString(0));

        familiar("2002", "Luis Mina");
        assertEquals("Registro erroneo!: Falta la cédula del jefe del hogar.", dialogo());
        Activity sinJefe = abrirDesdeMenu("Familiar");
        // Clearing the prefilled head document must make the form refuse, and no row for 2004 may
        // appear.
        escribir(sinJefe, R.id.ccjefe, "");
        escribir(sinJefe, R.id.documento, "2004");
        tocar(sinJefe, "Registrar");
        assertEquals("Registro erroneo!: Falta la cédula del jefe del hogar.", dialogo());
        assertEquals(0, filas(sinJefe, "SELECT * FROM victimas WHERE documento='2004'").getCount());
    }

    @Test
    public void listarLasVictimasDelTelefono() {
        // With nothing registered yet in this test the list opens empty, and its only action leads
        // to the home screen and finishes the list.
        Activity vacia = abrirDesdeMenu("Víctimas en el teléfono");
        assertTrue(siguiente(tocar(vacia, "No hay víctimas en el teléfono. Volver al inicio")) instanceof InicioActivity);
        assertTrue(vacia.isFinishing());

        jefe("3001", "Eva Cuero", "0009 GUAPI");
        Activity desdeFamiliar = siguiente(tocar(familiar("3002", "Juan Cuero"), "Ver víctimas en el teléfono"));
        assertTrue(desdeFamiliar instanceof ListaVictimasActivity);
        Activity lista = siguiente(tocar(abrirDesdeMenu("Jefe de hogar"), "Ver víctimas en el teléfono"));
        RecyclerView rv = lista.findViewById(R.id.rv_lista);
        assertEquals(2, rv.getAdapter().getItemCount());
        for (String visto : new String[]{"Eva Cuero", "CC3001", "9", "Juan Cuero", "TI3002", "2"}) {
            assertTrue(visto, buscar(rv, visto) != null);
        }
        // Both rows carry ccjefe CC3001, the head's own included, so this holds whichever of the
        // two comes second.
        assertEquals("CC3001", ((android.widget.TextView) rv.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.tv_ccjefe)).getText().toString());
        // Each row has its own Sincronizar control, which SincronizacionTest taps through the view
        // holder.
        assertTrue(buscar(rv.getChildAt(0), "Sincronizar") != null);
    }
}
