/*
 * Saves one household's reparation survey entry to a local SQLite table and later uploads all
 * stored entries to a remote endpoint. inicializar binds a form of twelve toggle boxes, three
 * spinners and two text fields. registrarReparacion turns the form into one row keyed by the head
 * of household's document number, and also keeps that number in Config.CC_JEFE so the next form
 * can use it. sincronizarReparacion reads the whole table, serializes it, shows a progress dialog
 * and posts the data with Ion from a worker thread. After a successful reply, limpiar removes rows
 * and an alert reports the count.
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
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import datos.BaseDatos;
import datos.Config;

public class ReparacionActivity extends AppCompatActivity {

    /**
     * Each box is toggled by seleccionar and read only at insert time. A checked box stores its
     * fixed label text and an unchecked box stores an empty string.
     */
    CheckedTextView desplazamiento, despojo, desaparicion, perdidabienes, confinamiento,
            reclutamiento, amenaza, terrorismo, tortura, masacre, secuestro, sexual;
    TextView titulo;
    Spinner muertos, reparacion, actor;
    TextInputEditText detalles;
    TextInputEditText et_ccjefe;

    ProgressDialog progressDialog;
    /**
     * Cursor over the whole table from the most recent sync. Its row count sets the progress
     * maximum and the cantidad request parameter.
     */
    Cursor res;
    String respuesta = "";
    int cantidad = 0;
    /**
     * Row count read later by the worker thread and the Ion callback, so it must be set before the
     * thread starts. It feeds both the request and the success message.
     */
    int cantidadDeDatos = 0;

    /**
     * Created while the activity object is built on the main thread, so it is bound to the main
     * looper. That lets handleMessage update the dialog even when the message is sent from the
     * worker thread.
     */
    Handler handle = new HiloService();

    // Avanza la barra de progreso en un paso por cada mensaje recibido
    class HiloService extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // sincronizarReparacion assigns progressDialog before the worker thread sends its
            // single message, so the dialog exists here during a sync.
            progressDialog.incrementProgressBy(1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reparacion);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Works only because setSupportActionBar ran first. Without it getSupportActionBar would
        // return null and this call would throw.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        inicializar();
    }

    private void inicializar() {
        desplazamiento = findViewById(R.id.desplazamiento);
        despojo = findViewById(R.id.despojo);
        desaparicion = findViewById(R.id.desaparicion);
        perdidabienes = findViewById(R.id.perdidabienes);
        confinamiento = findViewById(R.id.confinamiento);
        reclutamiento = findViewById(R.id.reclutamiento);
        amenaza = findViewById(R.id.amenaza);
        terrorismo = findViewById(R.id.terrorismo);
        tortura = findViewById(R.id.tortura);
        masacre = findViewById(R.id.masacre);
        secuestro = findViewById(R.id.secuestro);
        sexual = findViewById(R.id.sexual);
        titulo = findViewById(R.id.titulo);

        muertos = findViewById(R.id.muertos);
        reparacion = findViewById(R.id.reparacion);
        actor = findViewById(R.id.actor);

        detalles = findViewById(R.id.detalles);

        et_ccjefe = findViewById(R.id.ccjefe);
        // Prefills the document number saved by a previous form, so consecutive forms for one
        // household share it.
        et_ccjefe.setText(Config.CC_JEFE);

        // Appends the name from Config to the layout's title text, e.g. title T and name N give "T
        // N".
        titulo.setText(titulo.getText() + " " + Config.NOMBRE);
        actor.requestFocus();
    }

    public void registrarReparacion(View v) {
        // The document number is the only required field. Whitespace-only input counts as empty,
        // and in that case nothing is written.
        if (et_ccjefe.getText().toString().trim().isEmpty()) {
            mensaje("Upps!", "Debe ingresar el número de documento del jefe del hogar.");
            et_ccjefe.requestFocus();
        } else {
            try {
                BaseDatos db = new BaseDatos(getApplicationContext());
                SQLiteDatabase insertar = db.getWritableDatabase();
                ContentValues registro = new ContentValues();
                registro.put("desplazamiento", (desplazamiento.isChecked() ? "Desplazamiento Forzado" : ""));
                registro.put("despojo", (despojo.isChecked() ? "Despojo territorial" : ""));
                registro.put("desaparicion", (desaparicion.isChecked() ? "Desaparicion Forzada" : ""));
                registro.put("perdidabienes", (perdidabienes.isChecked() ? "Perdida de bienes" : ""));
                registro.put("confinamiento", (confinamiento.isChecked() ? "Confinamiento" : ""));
                registro.put("reclutamiento", (reclutamiento.isChecked() ? "Reclutamiento" : ""));
                registro.put("amenaza", (amenaza.isChecked() ? "Amenaza" : ""));
                registro.put("terrorismo", (terrorismo.isChecked() ? "Actos terroristas" : ""));
                registro.put("tortura", (tortura.isChecked() ? "Tortura" : ""));
                registro.put("masacre", (masacre.isChecked() ? "Masacre" : ""));
                registro.put("secuestro", (secuestro.isChecked() ? "Secuestro" : ""));
                registro.put("sexual", (sexual.isChecked() ? "Violencia sexual" : ""));
                // getSelectedItem returns null on an empty spinner. The resulting exception is
                // caught below and its message is shown.
                registro.put("actor", actor.getSelectedItem().toString());
                registro.put("muertos", muertos.getSelectedItem().toString());
                registro.put("reparacion", reparacion.getSelectedItem().toString());
                registro.put("detalles", detalles.getText().toString());
                registro.put("ccjefe", et_ccjefe.getText().toString());

                // Saved before the insert, so the number carries to the next form even if the
                // insert fails.
                Config.CC_JEFE = et_ccjefe.getText().toString();

                // SQLiteDatabase.insert returns the new row ID, or -1 when the row cannot be
                // written (for example on a constraint conflict). The else branch treats -1 as an
                // already stored record.
                long resultado = insertar.insert(BaseDatos.Reparacion.TABLA, null, registro);

                if (resultado > 0) {
                    MediaPlayer.create(getApplicationContext(), R.raw.ok).start();
                    mensaje("Registro exitoso!", "La reparación fue registradas.");
                    // Opens a fresh copy of this form for another entry. This instance is not
                    // finished, so it stays underneath on the back stack.
                    startActivity(new Intent(this, ReparacionActivity.class));
                } else {
                    mensaje("Registro duplicada!", "La reparación ya se encuentra registrada.");
                }
            } catch (Exception e) {
                // Any failure from opening the database through the insert lands here. Its message
                // is shown as it is and may be null.
                mensaje("Upps!", e.getMessage());
            }
        }
    }

    /**
     * Runs after an upload. It deletes every row not matching the literal in the WHERE clause, so
     * the sent records leave the phone. Returns true only when at least one row was deleted and
     * the sound was started.
     */
    private boolean limpiar() {
        BaseDatos db = new BaseDatos(getApplicationContext());
        SQLiteDatabase sql = db.getReadableDatabase();
        // The number of deleted rows, not the size of the table, decides the return value.
        int resultado = sql.delete(BaseDatos.Reparacion.TABLA, "ccjefe" + "<>'ESTEBAN'", null);
        if (resultado > 0) {
            try {
                // MediaPlayer.create returns null when the sound cannot be prepared. The resulting
                // exception is swallowed, and the method returns false even though rows were
                // deleted.
                MediaPlayer.create(getApplicationContext(), R.raw.ok).start();
                return true;
            } catch (Exception e) {
            }
        }
        return false;
    }

    /**
     * Shows a modal alert that the back key cannot dismiss; only the "cerrar" button closes it. It
     * reports validation, insert and sync outcomes.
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

    public void sincronizarReparacion(final View v) {
        // The table is read only when a connection is available. Otherwise only the no-connection
        // alert appears.
        if (Config.hayInternet(v.getContext())) {

            BaseDatos bd = new BaseDatos(getApplicationContext());
            SQLiteDatabase sql = bd.getReadableDatabase();
            // Selects every row in the table with no filter, so the upload is the table exactly as
            // it stands.
            res = sql.rawQuery("SELECT * FROM " + BaseDatos.Reparacion.TABLA, null);
            cantidadDeDatos = res.getCount();

            Gson gson = new Gson();
            String reparacion = Config.cursorToString(res);
            // Gson turns a Java String into a JSON string literal. The cursor text is therefore
            // sent quoted and escaped, e.g. the text ab"c becomes "ab\"c" with surrounding quotes.
            final String js = gson.toJson(reparacion);

            // The JSON is built even for an empty table, but with zero rows no request is sent.
            if (cantidadDeDatos == 0) {
                mensaje("Sincronización!", "No hay registros por sincronizar.");
            } else {
                progressDialog = new ProgressDialog(this);
                // The maximum is the row count, so the handler's single increment moves the bar
                // one row, e.g. to 1 of 40.
                progressDialog.setMax(cantidadDeDatos);
                progressDialog.setMessage("Enviando registros a Bogotá.");
                progressDialog.setTitle("Sincronizando");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.show();
                // Not cancelable, so the user cannot dismiss it during the upload. It closes only
                // in the Ion callback.
                progressDialog.setCancelable(false);

                // Runs off the main thread so the half-second pause does not freeze the screen. UI
                // changes from this thread go through runOnUiThread or the handler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            runOnUiThread(() -> progressDialog.setMessage("Enviando registros a Bogotá."));
                            Thread.sleep(500);
                            runOnUiThread(() -> progressDialog.setMessage("Enviando registros a Bogotá..."));
                            // Sends one message to the main-thread handler, which advances the bar
                            // by exactly one.
                            handle.sendMessage(handle.obtainMessage());

                            String miURL = "https://servidor-encuestas.example/caracterizacion/app_registrarJson.php";

                            // Posts the row count, the JSON text and the section name
                            // "reparacion". The call only queues the request and returns; the
                            // callback runs once a reply or an error arrives.
                            Ion.with(ReparacionActivity.this)
                                    .load(miURL)
                                    .setBodyParameter("cantidad", "" + cantidadDeDatos)
                                    .setBodyParameter("json", js)
                                    .setBodyParameter("seccion", "reparacion")
                                    .asJsonObject()
                                    .setCallback(new FutureCallback<JsonObject>() {
                                        @Override
                                        public void onCompleted(Exception e, JsonObject result) {
                                            // Dismissed before either outcome so the result alert
                                            // is not hidden behind the progress dialog.
                                            progressDialog.dismiss();
                                            // Any failure Ion reports arrives as a non-null e.
                                            // Nothing is deleted in that case, so the rows stay on
                                            // the phone for another attempt.
                                            if (e != null) {
                                                mensaje("Sincronización fallida!", "Los datos no se enviaron completos, \nverifique su internet.");
                                                return;
                                            }
                                            // limpiar's return value is ignored, so the success
                                            // alert appears even when no row was deleted.
                                            limpiar();
                                            // Reports the count read before the upload, e.g. "Se
                                            // enviaron 40 registros." for 40 rows.
                                            mensaje("Sincronización exitosa!", "Se enviaron " + cantidadDeDatos + " registros.");
                                        }
                                    });
                            // Runs right after the request is queued, not after the reply. Because
                            // the maximum is the row count, the bar clamps this value of 100 to
                            // that maximum when there are fewer rows.
                            runOnUiThread(() -> progressDialog.setProgress(100));
                        } catch (Exception e) {
                            // Catches an interrupted sleep or a failure while building the
                            // request. The alert is posted to the main thread because dialogs must
                            // be shown there.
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
     * onClick handler for the boxes. findViewById with the clicked view's id returns the view to
     * cast, so it must be wired only to CheckedTextView items or the cast throws.
     */
    public void seleccionar(View v) {
        CheckedTextView ctv = findViewById(v.getId());
        // Flips the checked state by hand, because a CheckedTextView does not toggle itself when
        // clicked.
        if (ctv.isChecked()) {
            ctv.setChecked(false);
        } else {
            ctv.setChecked(true);
        }
    }
}
