/*
 * Searches online for victims by document or name and lists the matches. A tap on the floating
 * button checks connectivity, then clears the previous results. It posts the search text to a
 * server endpoint through a Volley queue that lives with the listener. It then parses the
 * "victimas" array into Victimas objects and shows them through BuscarVictimasAdapter in the
 * RecyclerView. Failures end in a toast, and a progress dialog covers the wait.
 */
package org.brivibex;

import adapters.BuscarVictimasAdapter;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import datos.Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import model.Victimas;

import org.json.JSONArray;
import org.json.JSONObject;

public class BuscarVictimaActivity extends AppCompatActivity {

    TextInputEditText txtBuscar;
    private RecyclerView rv_lista;
    /**
     * Replaced with a new list on each search, so results never build up across taps.
     */
    private List<Victimas> listaVictimas;
    private RecyclerView.Adapter adaptador;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buscar_victima);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        txtBuscar = findViewById(R.id.txtBuscar);

        rv_lista = findViewById(R.id.rv_lista);
        // Changes to the items do not resize the RecyclerView itself, so its layout size does not
        // depend on the result count.
        rv_lista.setHasFixedSize(true);
        rv_lista.setLayoutManager(new LinearLayoutManager(this));

        listaVictimas = new ArrayList<>();

        fab.setOnClickListener(new View.OnClickListener() {

            // Each tap creates a new dialog and stores it here. Both response callbacks dismiss
            // whichever dialog was stored last.
            ProgressDialog dialogo;
            // One Volley queue serves every search of this screen.
            RequestQueue requestQueue = Volley.newRequestQueue(getApplicationContext());

            @Override
            public void onClick(final View view) {
                // The ping check runs on the UI thread, so the screen waits for it before the
                // request starts.
                if(Config.hayInternet(view.getContext())) {
                    listaVictimas = new ArrayList<>();
                    // Removing the adapter before sending means a failed search leaves an empty
                    // list, not stale results.
                    rv_lista.setAdapter(null);

                    dialogo = new ProgressDialog(view.getContext());
                    dialogo.setMessage("Buscando víctima en línea...");
                    dialogo.show();

                    StringRequest respuesta = new StringRequest(Request.Method.POST,
                            "https://encuestas.example/caracterizacion/app_consultar_victima.php",
                            new Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        JSONObject respuestaLocal = new JSONObject(response);
                                        // A reply without a "victimas" array throws and ends in
                                        // the "no victim found" toast. A missing field in any item
                                        // also throws, which discards all entries parsed so far.
                                        JSONArray datos = respuestaLocal.getJSONArray("victimas");

                                        for (int i = 0; i < datos.length(); i++) {
                                            JSONObject dato = datos.getJSONObject(i);
                                            Victimas victima = new Victimas();
                                            // Type and number are joined with no separator, so
                                            // "CC" and "123" become "CC123".
                                            victima.setDocumento(dato.getString("tipodoc")+dato.getString("documento"));
                                            victima.setNombre(dato.getString("nombre"));
                                            victima.setMunicipio(dato.getString("nombremunicipio"));
                                            victima.setCcjefe("JEFE HOGAR:" + dato.getString("ccjefe"));
                                            listaVictimas.add(victima);
                                        }
                                        // The adapter is attached only after every item has
                                        // parsed. An empty array shows an empty list with no
                                        // toast.
                                        dialogo.dismiss();
                                        adaptador = new BuscarVictimasAdapter(listaVictimas, BuscarVictimaActivity.this);
                                        rv_lista.setAdapter(adaptador);
                                    } catch (Exception e) {
                                        dialogo.dismiss();
                                        Toast.makeText(BuscarVictimaActivity.this.getApplicationContext(), "No se encontró ningúna víctima", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Volley calls this for network failures, timeouts and error HTTP
                            // statuses, and only dismisses the dialog and shows a toast.
                            dialogo.dismiss();
                            Toast.makeText(BuscarVictimaActivity.this.getApplicationContext(), "Intente nuevamente " + error.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    }) {
                        @Override
                        protected Map<String, String> getParams() {
                            Map<String, String> parametros = new HashMap<>();
                            parametros.put("documento", txtBuscar.getText().toString());
                            parametros.put("nombre", txtBuscar.getText().toString());
                            return parametros;
                        }
                    };
                    // The queue sends the request off the UI thread, and Volley delivers both
                    // callbacks back on the main thread, where they touch the dialog and the list.
                    requestQueue.add(respuesta);
                } else {
                    Toast.makeText(BuscarVictimaActivity.this.getApplicationContext(), "No hay conexión a internet.", Toast.LENGTH_LONG).show();
                }
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
