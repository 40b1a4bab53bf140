/*
 * Checks sign-in and the menu's routing. One test tries a wrong and then a right password for the
 * same user on a single login screen; the other signs in once through Pantallas.menu and taps
 * every menu button in turn.
 */
package org.brivibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import datos.Config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class SesionTest extends Pantallas {

    @Test
    public void unParDelCodigoAbreElMenuYUnoErradoLimpiaLaClave() throws IOException {
        // Built directly rather than through menu() so that a failed attempt can be checked before
        // the successful one.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        escribir(login, R.id.usuario, "pedro.gomez");
        escribir(login, R.id.clave, "CLAVE_01");
        tocar(login, "Ingresar");
        // A wrong pair shows a toast, empties the password and starts no screen.
        assertEquals("Datos de acceso incorrectos", ShadowToast.getTextOfLatestToast());
        assertEquals("", texto(login, R.id.clave));
        assertNull(shadowOf(login).getNextStartedActivity());

        // Spaces around the password are expected to be ignored, and the user name to appear in
        // display form in Config.ENCUESTADOR and in the greeting.
        escribir(login, R.id.clave, " CLAVE_02 ");
        tocar(login, "Ingresar");
        assertEquals("Pedro Gomez", Config.ENCUESTADOR);
        assertEquals("Pedro Gomez bienvenid@.", ShadowToast.getTextOfLatestToast());
        assertTrue(login.isFinishing());
        assertTrue(siguiente(login) instanceof InicioActivity);
        // The package holds no password that a reader could take.
        String paquete = new String(Files.readAllBytes(Path.of("target/classes/org/brivibex/LoginActivity.class")), StandardCharsets.ISO_8859_1);
        assertFalse(paquete.contains("CLAVE_02"));
    }

    @Test
    public void cadaBotonDelMenuAbreSuPantalla() {
        String[] botones = {"Jefe de hogar", "Familiar", "Vivienda", "Amenazas", "Hechos y reparación",
                "Víctimas en el teléfono", "Buscar víctima en línea"};
        Class<?>[] pantallas = {JefeHogarActivity.class, FamiliarActivity.class, ViviendaActivity.class,
                AmenazasActivity.class, ReparacionActivity.class, ListaVictimasActivity.class, BuscarVictimaActivity.class};
        // One menu screen serves every tap: getNextStartedActivity removes the intent it returns,
        // so each siguiente sees only the screen that the tap just before it started.
        Activity menu = menu();
        for (int i = 0; i < botones.length; i++) {
            assertEquals(botones[i], pantallas[i], siguiente(tocar(menu, botones[i])).getClass());
        }
    }
}
