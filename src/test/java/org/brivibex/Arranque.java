package org.brivibex;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: Robolectric, standing in for the phone, starts the manifest's launcher activity
 * as Android would and prints what its first screen shows. Run by the README's start command;
 * like the tests, it gives the phone its sound first.
 */
public class Arranque extends Pantallas {

    @Test
    public void iniciar() throws Exception {
        Intent inicio = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo lanzador = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(inicio, 0);
        Class<?> clase = Class.forName(lanzador.activityInfo.name);
        View pantalla = Robolectric.buildActivity(clase.asSubclass(android.app.Activity.class), inicio)
                .setup().get().getWindow().getDecorView();
        System.out.println("Pantalla: " + clase.getSimpleName());
        mostrar(pantalla);
    }

    private static void mostrar(View vista) {
        if (vista.getVisibility() != View.VISIBLE) {
            return;
        }
        if (vista instanceof TextView) {
            TextView texto = (TextView) vista;
            System.out.println("  [" + vista.getClass().getSimpleName() + "] " + texto.getText()
                    + (texto.getHint() != null ? " (" + texto.getHint() + ")" : ""));
        } else if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                mostrar(((ViewGroup) vista).getChildAt(i));
            }
        }
    }
}
