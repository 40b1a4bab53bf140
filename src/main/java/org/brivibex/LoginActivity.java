package org.brivibex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import datos.Config;

public class LoginActivity extends AppCompatActivity {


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
        clave = new String[]{"CLAVE_01", "CLAVE_02", "CLAVE_03",
                "CLAVE_04",
                "CLAVE_05",
                "CLAVE_06",
                "CLAVE_07",
                "CLAVE_08",
                "CLAVE_09",
                "CLAVE_10",
                "CLAVE_11",
                "CLAVE_12",
                "CLAVE_13",
                "CLAVE_14",
                "CLAVE_15",
                "CLAVE_16",
                "CLAVE_17",
                "CLAVE_18",
                "CLAVE_19",
                "CLAVE_20",
                "CLAVE_21"};
        nombre = new String[]{"Ana", "Pedro Gomez", "Jorge Lopez", "Carmen Diaz", "Sofia", "Laura Ruiz", "Elena Castro"
                , "Marta Vega", "Julia Torres", "Diana", "general.encuesta", "Paula Mendez", "Buenaventura", "Quibdó", "Río Sucio", "Arboletes", "Tumaco", "Guajira", "Cartagena", "Guapi"
                , "Bogotá"};
    }

    public void accerder(View v) {
        EditText et = (EditText) findViewById(R.id.usuario);
        EditText to = (EditText) findViewById(R.id.clave);
        String us = et.getText().toString().trim();
        String ps = to.getText().toString().trim();
        boolean autorizacion = false;
        for (int i = 0; i < nombre.length; i++) {
            if (usuario[i].equals(us)) {//autenticados
                if (clave[i].equals(ps)) {
                    Config.ENCUESTADOR = nombre[i];
                    autorizacion = true;
                    i = nombre.length;
                }
            }
        }
        if (autorizacion) {
            Intent intent = new Intent(getApplicationContext(), InicioActivity.class);
            startActivity(intent);
            Toast.makeText(getApplicationContext(), Config.ENCUESTADOR + " bienvenid@.", Toast.LENGTH_LONG).show();
            finish();
        } else {
            Toast.makeText(getApplicationContext(), "Datos de acceso incorrectos", Toast.LENGTH_LONG).show();
            to.getText().clear();
            to.requestFocus();
        }
    }
}
