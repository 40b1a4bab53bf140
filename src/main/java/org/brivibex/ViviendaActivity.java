/*
 * Saves one household's housing survey answers as a row in a local SQLite table and uploads the
 * stored rows to a remote endpoint. inicializar binds a department spinner, a municipality field
 * with autocomplete suggestions and nineteen answer spinners, and prefills two fields from Config.
 * registrarVivienda parses numeric codes from the start of the department and municipality text,
 * stores them with all the answers under the head of household's document number, and moves on to
 * AmenazasActivity. sincronizarVivienda reads the whole table, serializes it and posts it with Ion
 * from a worker thread. On success, limpiar deletes rows and an alert reports how many were sent.
 */
package org.brivibex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import datos.BaseDatos;
import datos.Config;

public class ViviendaActivity extends AppCompatActivity {

    TextView titulo;
    /**
     * Free text with suggestions. Only its first four characters are stored, parsed as an integer.
     */
    AutoCompleteTextView municipio_vivienda;
    /**
     * Each item must begin with three digits, because registrarVivienda stores them as an integer
     * code.
     */
    Spinner departamento_vivienda;
    Spinner tipovivienda, tenencia, viviendasubsidio, sanitario, habitaciones;
    Spinner materialtecho, materialexterior, materialpisos, personas, aguaalimentos;
    Spinner dondecocinan, energia, acueducto, alcantarillado, aseo;
    Spinner basuras, eventos, conocesubsidios, usanparacocinar;
    TextInputEditText et_ccjefe;
    TextInputEditText et_encuestador;

    ProgressDialog progressDialog;
    /**
     * Cursor over the whole table from the most recent sync. Its row count drives the progress
     * maximum and the request.
     */
    Cursor res;
    String respuesta = "";
    int cantidad = 0;
    /**
     * Set before the upload thread starts. It is read by that thread for the request and by the
     * callback for the success message.
     */
    int cantidadDeDatos = 0;

    /**
     * Built on the main thread with the activity, so it is bound to the main looper and can update
     * the dialog when messages come from the worker thread.
     */
    Handler handle = new HiloService();

    // Avanza la barra de progreso en un paso por cada mensaje recibido
    class HiloService extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // progressDialog is assigned in sincronizarVivienda before the single message is sent,
            // so it exists here during a sync.
            progressDialog.incrementProgressBy(1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vivienda);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Depends on setSupportActionBar having run just before; otherwise getSupportActionBar
        // returns null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        inicializar();
    }

    private void inicializar() {
        titulo = findViewById(R.id.titulo);
        municipio_vivienda = findViewById(R.id.municipio_vivienda);
        // Suggestions come from the municipio_datos array resource. They only help with typing;
        // any text can still be entered and submitted.
        String[] municipios = getResources().getStringArray(R.array.municipio_datos);
        ArrayAdapter<String> adaptador = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, municipios);
        municipio_vivienda.setAdapter(adaptador);

        departamento_vivienda = findViewById(R.id.departamento_vivienda);

        tipovivienda = findViewById(R.id.tipovivienda);
        tenencia = findViewById(R.id.tenencia);
        viviendasubsidio = findViewById(R.id.viviendasubsidio);
        sanitario = findViewById(R.id.sanitario);
        habitaciones = findViewById(R.id.habitaciones);
        materialtecho = findViewById(R.id.materialtecho);
        materialexterior = findViewById(R.id.materialexterior);
        materialpisos = findViewById(R.id.materialpisos);
        personas = findViewById(R.id.personas);
        aguaalimentos = findViewById(R.id.aguaalimentos);
        dondecocinan = findViewById(R.id.dondecocinan);
        energia = findViewById(R.id.energia);
        acueducto = findViewById(R.id.acueducto);
        alcantarillado = findViewById(R.id.alcantarillado);
        aseo = findViewById(R.id.aseo);
        basuras = findViewById(R.id.basuras);
        eventos = findViewById(R.id.eventos);
        conocesubsidios = findViewById(R.id.conocesubsidios);
        usanparacocinar = findViewById(R.id.usanparacocinar);
        et_ccjefe = findViewById(R.id.ccjefe);
        et_encuestador = findViewById(R.id.encuestador);

        // Prefills the surveyor and the document number from Config, so a household's forms reuse
        // the values entered earlier.
        et_encuestador.setText(Config.ENCUESTADOR);
        et_ccjefe.setText(Config.CC_JEFE);

        titulo.setText(titulo.getText() + " " + Config.NOMBRE);
    }

    public void registrarVivienda(View v) {
        // The document number is required. Whitespace alone counts as empty, and then no row is
        // written.
        if (et_ccjefe.getText().toString().trim().isEmpty()) {
            mensaje("Upps!", "Debe ingresar el número de documento del jefe del hogar.");
            et_ccjefe.requestFocus();
        } else {
            try {
                BaseDatos db = new BaseDatos(getApplicationContext());
                SQLiteDatabase insertar = db.getWritableDatabase();
                ContentValues registro = new ContentValues();
                registro.put("ccjefe", et_ccjefe.getText().toString());

                // Stores the first three characters as an integer, e.g. an item starting "123"
                // gives 123. A shorter item throws StringIndexOutOfBoundsException and non-digits
                // throw NumberFormatException; both are caught below.
                registro.put("departamento_vivienda", Integer.parseInt(departamento_vivienda.getSelectedItem().toString().substring(0,3)));
                // Stores the first four characters of the typed text, e.g. "1234 X" gives 1234.
                // "12 X" fails in parseInt because its fourth character is a space, and text
                // shorter than four characters fails in substring.
                registro.put("municipio_vivienda", Integer.parseInt(municipio_vivienda.getText().toString().substring(0,4)));

                // getSelectedItem returns null on an empty spinner. The exception that follows is
                // caught and shown like the parse errors.
                registro.put("tipovivienda", tipovivienda.getSelectedItem().toString());
                registro.put("tenencia", tenencia.getSelectedItem().toString());
                registro.put("viviendasubsidio", viviendasubsidio.getSelectedItem().toString());
                registro.put("sanitario", sanitario.getSelectedItem().toString());
                registro.put("habitaciones", habitaciones.getSelectedItem().toString());
                registro.put("materialtecho", materialtecho.getSelectedItem().toString());
                registro.put("materialexterior", materialexterior.getSelectedItem().toString());
                registro.put("materialpisos", materialpisos.getSelectedItem().toString());
                registro.put("personas", personas.getSelectedItem().toString());
                registro.put("aguaalimentos", aguaalimentos.getSelectedItem().toString());
                registro.put("dondecocinan", dondecocinan.getSelectedItem().toString());
                registro.put("energia", energia.getSelectedItem().toString());
                registro.put("acueducto", acueducto.getSelectedItem().toString());
                registro.put("alcantarillado", alcantarillado.getSelectedItem().toString());
                registro.put("aseo", aseo.getSelectedItem().toString());
                registro.put("basuras", basuras.getSelectedItem().toString());
                registro.put("eventos", eventos.getSelectedItem().toString());
                registro.put("conocesubsidios", conocesubsidios.getSelectedItem().toString());
                registro.put("usanparacocinar", usanparacocinar.getSelectedItem().toString());

                // Saved before the insert, so later forms see the number even if the insert fails.
                Config.CC_JEFE = et_ccjefe.getText().toString();

                // Returns the new row ID or -1 when the row cannot be written. The else branch
                // below treats -1 as a record that is already stored.
                long resultado = insertar.insert(BaseDatos.Vivienda.TABLA, null, registro);

                if (resultado > 0) {
                    MediaPlayer.create(getApplicationContext(), R.raw.ok).start();
                    mensaje("Registro exitoso!", "La vivienda fue registrada.");
                    // Continues to AmenazasActivity as the next form. This activity is not
                    // finished and stays on the back stack.
                    startActivity(new Intent(this, AmenazasActivity.class));
                } else {
                    mensaje("Registro duplicada!", "La vivienda ya se encuentra registrada.");
                }
            } catch (Exception e) {
                // Parse, database and null-selection failures all end here. The exception message
                // is shown as it is and may be null.
                mensaje("Upps!", e.getMessage());
            }
        }
    }

    public void sincronizarVivienda(final View v) {
        // The table is read only with a connection available. Otherwise the no-connection alert is
        // the only effect.
        if (Config.hayInternet(v.getContext())) {

            BaseDatos bd = new BaseDatos(getApplicationContext());
            SQLiteDatabase sql = bd.getReadableDatabase();
            // No filter is applied, so every stored row is sent, including rows from earlier
            // households.
            res = sql.rawQuery("SELECT * FROM " + BaseDatos.Vivienda.TABLA, null);
            cantidadDeDatos = res.getCount();

            Gson gson = new Gson();
            String vivienda = Config.cursorToString(res);
            // Gson encodes the String as a JSON string literal, so the cursor text is sent quoted
            // and escaped rather than as a JSON array.
            final String js = gson.toJson(vivienda);

            // With zero rows no dialog is shown and no request is made, although the JSON was
            // already built.
            if (cantidadDeDatos == 0) {
                mensaje("Sincronización!", "No hay registros por sincronizar.");
            } else {
                progressDialog = new ProgressDialog(this);
                // The maximum equals the row count, so each handler message advances the bar by
                // one row.
                progressDialog.setMax(cantidadDeDatos);
                progressDialog.setMessage("Enviando registros a Bogotá.");
                progressDialog.setTitle("Sincronizando");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.show();
                // Cannot be cancelled by the user. It closes only inside the Ion callback.
                progressDialog.setCancelable(false);

                // The worker thread keeps the half-second pause off the main thread. UI changes
                // from it go through runOnUiThread or the handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            runOnUiThread(() -> progressDialog.setMessage("Enviando registros a Bogotá."));
                            Thread.sleep(500);
                            runOnUiThread(() -> progressDialog.setMessage("Enviando registros a Bogotá..."));
                            // The only progress step: one message, one increment on the main
                            // thread.
                            handle.sendMessage(handle.obtainMessage());

                            String miURL = "https://servidor-encuestas.example/caracterizacion/app_registrarJson.php";

                            // Posts the row count, the JSON text and the section name "vivienda".
                            // The call queues the request and returns at once; the callback runs
                            // when the reply or an error arrives.
                            Ion.with(ViviendaActivity.this)
                                    .load(miURL)
                                    .setBodyParameter("cantidad", "" + cantidadDeDatos)
                                    .setBodyParameter("json", js)
                                    .setBodyParameter("seccion", "vivienda")
                                    .asJsonObject()
                                    .setCallback(new FutureCallback<JsonObject>() {
                                        @Override
                                        public void onCompleted(Exception e, JsonObject result) {
                                            // Closed before either alert so the result is not
                                            // hidden behind the progress dialog.
                                            progressDialog.dismiss();
                                            // On any error Ion reports, nothing is deleted, so the
                                            // rows remain for another attempt.
                                            if (e != null) {
                                                mensaje("Sincronización fallida!", "Los datos no se enviaron completos, \nverifique su internet.");
                                                return;
                                            }
                                            // Its boolean result is ignored; the success alert
                                            // shows whatever limpiar deleted.
                                            limpiar();
                                            mensaje("Sincronización exitosa!", "Se enviaron " + cantidadDeDatos + " registros.");
                                        }
                                    });
                            // Runs right after queuing, before any reply. The bar clamps this
                            // value of 100 to the row count when there are fewer than 100 rows.
                            runOnUiThread(() -> progressDialog.setProgress(100));
                        } catch (Exception e) {
                            // Catches an interrupted sleep or a failure while setting up the
                            // request. The alert is posted to the main thread because dialogs need
                            // it.
                            runOnUiThread(() -> mensaje("Sincronización fallida!", "Los datos no se enviaron completos, \nverifique su internet."));
                        }
                    }
                }).start();
            }
        } else {
            mensaje("No hay conexión!", "No hay conexión a internet.");
        }
    }

    /**
     * After an upload, it deletes the rows not matching the WHERE literal, so the sent households
     * leave the phone. Returns true only when at least one row was deleted and the sound started.
     */
    private boolean limpiar() {
        BaseDatos db = new BaseDatos(getApplicationContext());
        SQLiteDatabase sql = db.getReadableDatabase();
        // The number of deleted rows alone decides whether the sound is attempted and true can be
        // returned.
        int resultado = sql.delete(BaseDatos.Vivienda.TABLA, "ccjefe" + "<>'ESTEBAN'", null);
        if (resultado > 0) {
            try {
                // MediaPlayer.create returns null if the sound cannot be prepared. That exception
                // is swallowed and false is returned even though rows were removed.
                MediaPlayer.create(getApplicationContext(), R.raw.ok).start();
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Modal alert that the back key cannot close; only the "cerrar" button dismisses it. It is
     * shared by validation, insert and sync outcomes.
     */
    public void mensaje(String titulo, String detalle) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(detalle).setCancelable(false).setTitle(titulo)
                .setPositiveButton("cerrar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }
}
