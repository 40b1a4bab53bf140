package org.brivibex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: Robolectric, standing in for the phone, starts the manifest's launcher activity
 * as Android would and prints what its first screen shows. Run by the README's start command;
 * like the tests, it gives the phone its sound first.
 */
public class Arranque extends Pantallas {

    @Test
    public void iniciar() {
        Intent inicio = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo lanzador = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(inicio, 0);
        Activity primera = abrir(inicio, lanzador.activityInfo.name);
        System.out.println("Pantalla: " + primera.getClass().getSimpleName());
        for (TextView texto : textos(primera.getWindow().getDecorView())) {
            if (texto.isShown()) {
                System.out.println("  [" + texto.getClass().getSimpleName() + "] " + texto.getText()
                        + (texto.getHint() != null ? " (" + texto.getHint() + ")" : ""));
            }
        }
    }
}
