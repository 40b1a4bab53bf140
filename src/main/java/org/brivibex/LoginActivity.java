/*
 * Checks a typed username and password against built-in accounts. On success it records the
 * account's display name in Config.ENCUESTADOR and opens InicioActivity. The accounts are three
 * parallel arrays filled in onCreate and matched by index. Passwords are kept only as hashes, so
 * accerder hashes the typed password with huella and compares the result with the stored value.
 */
package org.brivibex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import datos.Config;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class LoginActivity extends AppCompatActivity {


    /**
     * Index i in usuario, clave and nombre describes one account; each array holds 21 entries, and
     * accerder loops up to nombre.length, so an account must be added to all three at the same
     * index.
     */
    String[] usuario, clave, nombre;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        usuario = new String[]{"ana", "pedro.gomez", "jorge.lopez", "carmen.diaz",
                "sofia",
                "laura.ruiz",
                "elena.castro",
                "marta.vega",
                "ju.torres",
                "diana.campo",
                "general.encuesta",
                "paula.mendez",
                "buenaventura",
                "quibdo",
                "riosucio",
                "arboletes",
                "tumaco",
                "guajira",
                "cartagena",
                "guapi",
                "bogota"};
        // Huella de la clave de cada usuario (ver huella), no la clave misma.
        clave = new String[]{"4OYHkwY/GHg5si0ndWAQzHo9RfXATBE1TS02DGPaUv8=", "QbnXufpsGVGBSaSWtSaaMiDq0/XFuzH/xYaDHRYAT/k=",
                "IfYf2J/W/fBPNERY1G7YKzzLYDTiWp1S/1LDN7XNS8E=",
                "GQ3c3eKGwsRC09qp3K9xtpGb7+m7suWV3pmKu+bzMnM=",
                "WHPJwla9J8VgIpfe+A0uJQ/oTQBdXt/EKjb0wWdpjw0=",
                "LW9nrnYcj5UKBda+MmASWe+LoPh9KXNE34gBmO3COy8=",
                "IgVCYVzbuBsAGajZYrKU5WXJLxUJ538HaUBb/1C0XKc=",
                "p9+fBKS0BoxhRIqJYO2vM1Gk/EhhIL/Tr+n3ZieFFwc=",
                "GNTzVlKdQw2MvF2rV5V56stfM/2dCR2UuhC5NDjhm/I=",
                "QOLuT2ztOxOasEBOP66tiuFyWQ148g7LOEhnUzGbado=",
                "ckq9gmsRfG2McU9qk8U2f9oZYPivB0oBOLy+WaB//RQ=",
                "9vbSMWAiCwyKfAHGrs0s+ftP/pJWWXVcYnxhLxZiZUw=",
                "s0KbDLAeJSJnZZqJV04XEIBvvjJmR3p1w4OHXG3mztM=",
                "JQI/pOIiH0l5SXLagReexjD8Pj9ER71GpMSjz8bLg+U=",
                "DRoH8ovxZqt7cti0wVttnJXIUdZOy4o7Tkb0ZjreUCI=",
                "26uG5K3OEZSXeF0bpa4X2q92Pfybx2t+idMnEYaQ5dU=",
                "0oBvSufaPUe27DNDsG4KwkFFSZewCPkqLYXlPkpCvBk=",
                "re6QZE8DAhoGRppFoXb17VCQVEQ0TRqt677r2WEMBJ4=",
                "ZLVr7RozQqevUNNYqJDymlcrIcaYJXehp3zAGX0JAR8=",
                "Iu487DL72U3ot2WMj/mazo4H5gnoZuV6AhXSAJkG2qU=",
                "+2DPrI0K6WqMDq5bAnIuycqGnb4ZWtRisHUuE21FqjM="};
        nombre = new String[]{"Ana", "Pedro Gomez", "Jorge Lopez", "Carmen Diaz", "Sofia", "Laura Ruiz", "Elena Castro"
                , "Marta Vega", "Julia Torres", "Diana", "general.encuesta", "Paula Mendez", "Buenaventura", "Quibdó", "Río Sucio", "Arboletes", "Tumaco", "Guajira", "Cartagena", "Guapi"
                , "Bogotá"};
    }

    /**
     * Login button handler. Both inputs are trimmed, so spaces around the password are never part
     * of it. The first index whose username matches and whose hash equals the stored one wins. A
     * failed attempt shows a toast, clears only the password field and puts the focus back on it.
     */
    public void accerder(View v) {
        EditText et_usuario = findViewById(R.id.usuario);
        EditText et_clave = findViewById(R.id.clave);
        String us = et_usuario.getText().toString().trim();
        String ps = et_clave.getText().toString().trim();
        boolean autorizacion = false;
        for (int i = 0; i < nombre.length; i++) {
            if (usuario[i].equals(us)) {//autenticados
                // huella uses the typed username as salt, so the same password gives a different
                // hash for each account, and renaming an account requires a new hash.
                if (clave[i].equals(huella(us, ps))) {
                    Config.ENCUESTADOR = nombre[i];
                    autorizacion = true;
                    break;
                }
            }
        }
        if (autorizacion) {
            Intent intent = new Intent(getApplicationContext(), InicioActivity.class);
            startActivity(intent);
            Toast.makeText(getApplicationContext(), Config.ENCUESTADOR + " bienvenid@.", Toast.LENGTH_LONG).show();
            // finish keeps the login screen off the back stack, so Back from InicioActivity does
            // not return here.
            finish();
        } else {
            Toast.makeText(getApplicationContext(), "Datos de acceso incorrectos", Toast.LENGTH_LONG).show();
            et_clave.getText().clear();
            et_clave.requestFocus();
        }
    }

    /** PBKDF2 de la clave, con el usuario como sal. */
    static String huella(String usuario, String clave) {
        try {
            // 10000 iterations and a 256-bit key give 32 bytes, which Base64 without line wrapping
            // turns into 44 characters; the salt is the username's UTF-8 bytes.
            PBEKeySpec spec = new PBEKeySpec(clave.toCharArray(), usuario.getBytes(StandardCharsets.UTF_8), 10000, 256);
            return Base64.encodeToString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded(), Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // If the algorithm is unavailable, the result matches none of the 44-character stored
            // hashes, so the login fails.
            return "";
        }
    }
}
