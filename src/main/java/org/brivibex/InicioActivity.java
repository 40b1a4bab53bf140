/*
 * Serves as the app's main menu. Each public method receives the clicked View and starts one
 * survey screen with an explicit Intent built on the application context. This screen is not
 * finished, so pressing back from any of them returns here.
 */
package org.brivibex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

public class InicioActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inicio);
    }

    /**
     * Every go method follows the same pattern: adding a menu entry needs a new public method
     * taking a View, named in the button's click handler.
     */
    public void goJefeHogar(View view){
        Intent intent = new Intent(getApplicationContext(), JefeHogarActivity.class);
        startActivity(intent);
    }

    public void goFamiliar(View view){
        Intent intent = new Intent(getApplicationContext(), FamiliarActivity.class);
        startActivity(intent);
    }

    public void goVivienda(View view){
        Intent intent = new Intent(getApplicationContext(), ViviendaActivity.class);
        startActivity(intent);
    }

    public void goAmenazas(View view){
        Intent intent = new Intent(getApplicationContext(), AmenazasActivity.class);
        startActivity(intent);
    }

    public void goReparacion(View view){
        Intent intent = new Intent(getApplicationContext(), ReparacionActivity.class);
        startActivity(intent);
    }

    public void goListaVictimas(View view){
        Intent intent = new Intent(getApplicationContext(), ListaVictimasActivity.class);
        startActivity(intent);
    }

    public void goBuscar(View view){
        Intent intent = new Intent(getApplicationContext(), BuscarVictimaActivity.class);
        startActivity(intent);
    }
}
