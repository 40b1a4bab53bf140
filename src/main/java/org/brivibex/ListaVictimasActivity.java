/*
 * Lists the rows of the local victims table in a RecyclerView, or swaps in an empty-state layout
 * when the table has no rows. onCreate sets up the list and calls listarVictimas, which reads
 * every row once into Victimas objects and hands them to VictimasAdapter. irAInicio opens
 * InicioActivity and closes this screen.
 */
package org.brivibex;

import adapters.VictimasAdapter;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import datos.BaseDatos;

import java.util.ArrayList;
import java.util.List;

import model.Victimas;

public class ListaVictimasActivity extends AppCompatActivity {

    private RecyclerView rv_lista;
    private List<Victimas> listaVictimas;

    private RecyclerView.Adapter adaptador;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lista_victimas);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        rv_lista = findViewById(R.id.rv_lista);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size, so it
        // skips re-measuring itself for them.
        rv_lista.setHasFixedSize(true);
        rv_lista.setLayoutManager(new LinearLayoutManager(this));

        listaVictimas = new ArrayList<>();
        listarVictimas();
    }



    /**
     * The cursor starts before the first row, so the moveToNext at the top of each pass visits
     * rows 0 to count-1 in turn. Each item's documento joins tipodoc and the document number, so
     * AB and 123 give AB123; the cursor is closed in both branches.
     */
    private void listarVictimas() {

        BaseDatos bd = new BaseDatos(getApplicationContext());
        SQLiteDatabase datos = bd.getReadableDatabase();
        String query = "SELECT * FROM " + BaseDatos.Victima.TABLA;

        Cursor resultado = datos.rawQuery(query, null);

        int cantidadDeDatos = resultado.getCount();

        if (cantidadDeDatos > 0) {

            for (int i = 0; i < cantidadDeDatos; i++) {
                resultado.moveToNext();

                Victimas victimas = new Victimas();

                victimas.setDocumento(
                        resultado.getString(resultado.getColumnIndex("tipodoc")) +
                                resultado.getString(resultado.getColumnIndex("documento")));
                victimas.setNombre(resultado.getString(resultado.getColumnIndex("nombre")));
                victimas.setMunicipio(resultado.getString(resultado.getColumnIndex("municipio")));

                victimas.setCcjefe(resultado.getString(resultado.getColumnIndex("ccjefe")));

                listaVictimas.add(victimas);
            }

            adaptador = new VictimasAdapter(listaVictimas, this);
            rv_lista.setAdapter(adaptador);
        } else {
            // With no rows the whole content view is replaced, so the toolbar and list set up in
            // onCreate are no longer shown.
            setContentView(R.layout.sinvictimas);
        }
        resultado.close();

    }

    /**
     * finish removes this screen, so Back from InicioActivity does not return to it.
     */
    public void irAInicio(View view){

        Intent intent = new Intent(this, InicioActivity.class);
        startActivity(intent);
        finish();
    }
}
