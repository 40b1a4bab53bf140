/*
 * Uploads rows from the phone to the survey server, one victim at a time from the list and whole
 * sections from each form, then searches for them online. Each check looks at the dialogs, the
 * list left on the phone and the JSON written under target/servidor. Answers arrive
 * asynchronously, so checks go through esperarDialogo or esperar, which run the main looper until
 * the expected answer shows or twenty seconds pass. Households are built with the helpers of
 * HogarTest and SeccionesTest.
 */
package org.brivibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.koushikdutta.ion.Ion;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

/** Uploads to the survey server, and the search on it; run.sh starts the stand-in for it. */
public class SincronizacionTest extends Pantallas {

    /** What the server keeps of a section. */
    static String servidor(String seccion) throws IOException {
        // A missing file gives an empty string, so a contains check fails instead of throwing.
        Path archivo = Path.of("target/servidor", seccion + ".json");
        return Files.exists(archivo) ? Files.readString(archivo) : "";
    }

    static void sincronizarFila(Activity lista, int fila) {
        RecyclerView rv = lista.findViewById(R.id.rv_lista);
        // fila is an adapter position, and its row must already be laid out or there is no view
        // holder to tap.
        rv.findViewHolderForAdapterPosition(fila).itemView.findViewById(R.id.sincronizar).performClick();
    }

    @Test
    public void subirCadaVictimaDeLaLista() throws IOException {
        HogarTest.jefe("7001", "Nubia Riascos", "0002 BUENAVENTURA");
        HogarTest.familiar("7002", "Tomás Riascos");
        Activity lista = abrirDesdeMenu("Víctimas en el teléfono");
        sincronizarFila(lista, 0);
        esperarDialogo("Sincronización exitosa!: Nubia Riascos fué enviada a la base de datos.");
        Activity otra = siguiente(lista);
        // After an upload the list reopens itself; one row left means the uploaded victim was
        // removed from the phone.
        assertEquals(1, ((RecyclerView) otra.findViewById(R.id.rv_lista)).getAdapter().getItemCount());
        sincronizarFila(otra, 0);
        esperarDialogo("Sincronización exitosa!: Tomás Riascos fué enviada a la base de datos.");
        // With no victim left, the reopened screen has no rv_lista, which is the empty layout.
        assertTrue(siguiente(otra).findViewById(R.id.rv_lista) == null);
        String guardadas = servidor("victimas");
        assertTrue(guardadas, guardadas.contains("\"documento\":\"7001\"") && guardadas.contains("\"documento\":\"7002\""));

        // The server's refusal is shown as its text, and the victim stays on the phone.
        Activity sinDocumento = HogarTest.jefe("", "Sin Documento", "0002 BUENAVENTURA");
        // The victim with an empty document is saved on the phone; the server's refusal is shown
        // under the title Mensaje, and the row, now the only one, stays.
        Activity conEsa = abrirDesdeMenu("Víctimas en el teléfono");
        sincronizarFila(conEsa, 0);
        esperarDialogo("Mensaje: La víctima no tiene documento.");
        assertEquals(1, filas(sinDocumento, "SELECT * FROM victimas").getCount());

        // On a phone that can't play the sound the upload is still told, and no progress is left showing.
        HogarTest.jefe("7003", "Rut Riascos", "0002 BUENAVENTURA");
        // Without media info the sound cannot load; Pantallas.telefono restores the provider
        // before each test. Position 1 is expected to be the new victim, with the undocumented one
        // still first.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource fuente) -> null);
        sincronizarFila(abrirDesdeMenu("Víctimas en el teléfono"), 1);
        esperarDialogo("Sincronización exitosa!: Rut Riascos fué enviada a la base de datos.");
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void subirCadaSeccionEntera() throws IOException {
        Activity jefe = abrirDesdeMenu("Jefe de hogar");
        tocar(jefe, "Enviar todas las víctimas");
        // Checked before anything is registered in this test; each section's empty message uses
        // its own noun, the third column of secciones.
        assertEquals("Sincronización!: No hay registros por sincronizar.", dialogo());
        HogarTest.jefe("8001", "Ana Quiñones", "0003 QUIBDÓ");
        HogarTest.jefe("8002", "Eli Quiñones", "0003 QUIBDÓ");

        String[][] secciones = {{"Vivienda", "Enviar viviendas", "registros"}, {"Amenazas", "Enviar amenazas", "amenazas"},
                {"Hechos y reparación", "Enviar reparaciones", "registros"}};
        for (String[] s : secciones) {
            tocar(abrirDesdeMenu(s[0]), s[1]);
            assertEquals("Sincronización!: No hay " + s[2] + " por sincronizar.", dialogo());
        }
        for (String ccjefe : new String[]{"CC8001", "CC8002"}) {
            SeccionesTest.vivienda(ccjefe);
            SeccionesTest.amenazas(ccjefe);
            // Each head gets one dwelling, one threats row and one reparation with the Tortura
            // event checked.
            SeccionesTest.reparacion(ccjefe, "Tortura");
        }
        // With the server out of reach, no upload is told as sent and the rows stay on the phone.
        try (ServerSocket cerrado = new ServerSocket(0)) {
            Ion.getDefault(jefe).configure().proxySecure("127.0.0.1", cerrado.getLocalPort());
        }
        try {
            tocar(abrirDesdeMenu("Jefe de hogar"), "Enviar todas las víctimas");
            esperarDialogo("Sincronización fallida!: Los datos no se enviaron completos, \nverifique su internet.");
            for (String[] s : secciones) {
                tocar(abrirDesdeMenu(s[0]), s[1]);
                esperarDialogo("Sincronización fallida!: Los datos no se enviaron completos, \nverifique su internet.");
            }
        } finally {
            // Removed in finally so that later uploads reach the server even if a check above
            // fails.
            Ion.getDefault(jefe).configure().disableSecureProxy();
        }
        // Both heads are sent now, because the failed attempts left their rows on the phone.
        enviar("Jefe de hogar", "Enviar todas las víctimas", 2);
        assertTrue(servidor("victimas").contains("\"ccjefe\":\"CC8002\""));
        for (String[] s : secciones) {
            enviar(s[0], s[1], 2);
        }
        for (String seccion : new String[]{"vivienda", "amenazas", "reparacion"}) {
            String guardadas = servidor(seccion);
            assertTrue(guardadas, guardadas.contains("\"ccjefe\":\"CC8001\"") && guardadas.contains("\"ccjefe\":\"CC8002\""));
        }
        // A checked event is sent under its own column, with its label as the value.
        assertTrue(servidor("reparacion").contains("\"tortura\":\"Tortura\""));

        // A third household: the sent rows left the phone, and their answers were kept as typed.
        HogarTest.jefe("8003", "Iván Quiñones", "0003 QUIBDÓ");
        // Only one record goes, so the rows sent before were removed after their upload.
        enviar("Jefe de hogar", "Enviar todas las víctimas", 1);
        assertFalse(servidor("victimas").contains("XYZ"));
        SeccionesTest.vivienda("CC8003");
        SeccionesTest.amenazas("CC8003");
        SeccionesTest.reparacion("CC8003");
        for (String[] s : secciones) {
            enviar(s[0], s[1], 1);
        }
        assertTrue(servidor("amenazas").contains("\"ccjefe\":\"CC8003\""));
    }

    /**
     * cantidad is the count that the success dialog must name.
     */
    static void enviar(String pantalla, String boton, int cantidad) {
        tocar(abrirDesdeMenu(pantalla), boton);
        esperarDialogo("Sincronización exitosa!: Se enviaron " + cantidad + " registros.");
    }

    @Test
    public void buscarVictimasEnElServidor() {
        HogarTest.jefe("9001", "Dora Valencia", "0004 RIOSUCIO");
        sincronizarFila(abrirDesdeMenu("Víctimas en el teléfono"), 0);
        esperarDialogo("Sincronización exitosa!: Dora Valencia fué enviada a la base de datos.");

        Activity buscar = abrirDesdeMenu("Buscar víctima en línea");
        RecyclerView rv = buscar.findViewById(R.id.rv_lista);
        // Both a partial document and a lower-case partial name must find the one uploaded victim.
        for (String texto : new String[]{"900", "dora val"}) {
            escribir(buscar, R.id.txtBuscar, texto);
            buscar.findViewById(R.id.fab).performClick();
            // Waits until the answer has filled the list with exactly one row.
            assertTrue(texto, esperar(() -> rv.getAdapter() != null && rv.getChildCount() == 1));
            View fila = rv.getChildAt(0);
            // The row shows name, joined document, municipality number 4 from 0004 RIOSUCIO, and
            // the head as JEFE HOGAR: followed by its document.
            for (String visto : new String[]{"Dora Valencia", "CC9001", "4", "JEFE HOGAR:CC9001"}) {
                assertTrue(visto, buscar(fila, visto) != null);
            }
        }
        escribir(buscar, R.id.txtBuscar, "nadie con este nombre");
        buscar.findViewById(R.id.fab).performClick();
        // No match is reported by a toast rather than by an empty list.
        assertTrue(esperar(() -> "No se encontró ningúna víctima".equals(ShadowToast.getTextOfLatestToast())));
    }
}
