package org.brivibex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import datos.BaseDatos;

/**
 * What the tests share: the phone's part (sound), and a user's hands on the screens, from the
 * launcher's sign-in onwards.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Pantallas {

    @Before
    public void telefono() {
        // The host knows the app's sound, so MediaPlayer.create finds R.raw.ok.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource fuente) -> new ShadowMediaPlayer.MediaInfo(150, 0));
    }

    /** Signs in on the launcher screen and returns the menu it opens. */
    static Activity menu() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        escribir(login, R.id.usuario, "ana");
        escribir(login, R.id.clave, "CLAVE_01");
        return siguiente(tocar(login, "Ingresar"));
    }

    /** From the menu, the screen that one of its buttons opens. */
    static Activity abrirDesdeMenu(String boton) {
        return siguiente(tocar(menu(), boton));
    }

    /** Builds the activity that the given one started last, as Android would. */
    static Activity siguiente(Activity actual) {
        Intent intent = shadowOf(actual).getNextStartedActivity();
        assertNotNull("no screen was opened", intent);
        return abrir(intent, intent.getComponent().getClassName());
    }

    /** Builds the named activity for the intent and brings it to the screen, as Android would. */
    static Activity abrir(Intent intent, String clase) {
        try {
            return Robolectric.buildActivity(Class.forName(clase).asSubclass(Activity.class), intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    static Activity tocar(Activity pantalla, String texto) {
        View vista = buscar(pantalla.getWindow().getDecorView(), texto);
        assertNotNull("no view shows " + texto, vista);
        vista.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return pantalla;
    }

    static View buscar(View vista, String texto) {
        for (TextView hallada : textos(vista)) {
            if (texto.contentEquals(hallada.getText())) {
                return hallada;
            }
        }
        return null;
    }

    /** The text views under a view, in the order of the screen. */
    static List<TextView> textos(View vista) {
        List<TextView> textos = new ArrayList<>();
        if (vista instanceof TextView) {
            textos.add((TextView) vista);
        } else if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                textos.addAll(textos(((ViewGroup) vista).getChildAt(i)));
            }
        }
        return textos;
    }

    static void escribir(Activity pantalla, int id, String texto) {
        ((EditText) pantalla.findViewById(id)).setText(texto);
    }

    static String texto(Activity pantalla, int id) {
        return ((TextView) pantalla.findViewById(id)).getText().toString();
    }

    /** Picks the answer that begins with the given text. */
    static void elegir(Activity pantalla, int id, String inicio) {
        Spinner spinner = pantalla.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().startsWith(inicio)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no answer begins with " + inicio);
    }

    static Cursor filas(Activity pantalla, String sql, String... valores) {
        Cursor c = new BaseDatos(pantalla.getApplicationContext()).getReadableDatabase().rawQuery(sql, valores);
        c.moveToFirst();
        return c;
    }

    /** The columns of the cursor's current row, joined by "|". */
    static String fila(Cursor c) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < c.getColumnCount(); i++) {
            s.append(i > 0 ? "|" : "").append(c.getString(i));
        }
        return s.toString();
    }

    /** Title and message of the dialog shown last, as "title: message". */
    static String dialogo() {
        AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog was shown", dialogo);
        return shadowOf(dialogo).getTitle() + ": " + shadowOf(dialogo).getMessage();
    }

    /** Runs the main thread's work, for up to 20 seconds while the condition is false. */
    static boolean esperar(BooleanSupplier hecho) {
        long fin = System.currentTimeMillis() + 20_000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (hecho.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        } while (System.currentTimeMillis() < fin);
        return false;
    }

    /** Waits for the server's answer to show as the given dialog. */
    static void esperarDialogo(String esperado) {
        if (!esperar(() -> ShadowAlertDialog.getLatestAlertDialog() != null && dialogo().equals(esperado))) {
            assertEquals(esperado, dialogo());
        }
    }
}
