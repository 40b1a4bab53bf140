/*
 * Shows the threats form for one household head, saves it in the local amenazas table and uploads
 * the stored rows to a server. onCreate binds the views and prefills the head's document from
 * Config. registrarAmenazas checks that document, inserts one row, then opens a new copy of the
 * screen. sincronizarAmenazas reads every row as JSON, shows a progress dialog and posts all rows
 * from a worker thread with Ion. When the request succeeds, limpiar deletes the local rows. The
 * sync step shares the progressDialog, res and cantidadDeDatos fields with the handler and the
 * callback.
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
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import datos.BaseDatos;
import datos.Config;

public class AmenazasActivity extends AppCompatActivity {

    Spinner amenazados, numamenazas, actor, denuncia, proteccion;
    TextInputEditText detalles;

    TextInputEditText et_ccjefe; TextView titulo;
    String respuesta = "";

    /**
     * cantidadDeDatos is the row count read at the start of the last sync. It sets the progress
     * maximum and appears in the success message.
     */
    int cantidad = 0, cantidadDeDatos = 0;
    ProgressDialog progressDialog;
    Cursor res;

    /**
     * Built as a field initializer while the activity is created on the main thread, so it binds
     * to that thread's looper. Each message advances the bar by one.
     */
    Handler handle = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            progressDialog.incrementProgressBy(1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amenazas);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        inicializar();
    }

    private void inicializar() {
        titulo = findViewById(R.id.titulo);
        amenazados = findViewById(R.id.amenazados);
        numamenazas = findViewById(R.id.numamenazas);
        actor = findViewById(R.id.actor);
        denuncia = findViewById(R.id.denuncia);
        proteccion = findViewById(R.id.proteccion);
        detalles = findViewById(R.id.detalles);

        et_ccjefe = findViewById(R.id.ccjefe);
        // Prefills the field with the head chosen on an earlier screen, so the same household
        // carries over between forms.
        et_ccjefe.setText(Config.CC_JEFE);
        titulo.setText(titulo.getText()+" "+Config.NOMBRE);

        actor.requestFocus();
    }

    public void registrarAmenazas(View v){
        // Only the head's document is checked. A blank or whitespace-only value stops the save
        // before any database work.
        if(et_ccjefe.getText().toString().trim().isEmpty()){
            mensaje("Upps!", "Debe ingresar el número de documento del jefe del hogar.");
            et_ccjefe.requestFocus();
            return;
        }
        try {
            BaseDatos baseDatos = new BaseDatos(this.getApplicationContext());

            SQLiteDatabase db = baseDatos.getWritableDatabase();
            ContentValues campos = new ContentValues();


            // Every row saved from this form gets "SI" in the amenazas column.
            campos.put("amenazas", "SI");
            campos.put("actor", actor.getSelectedItem().toString());
            campos.put("amenazados", amenazados.getSelectedItem().toString());
            campos.put("numamenazas", numamenazas.getSelectedItem().toString());
            campos.put("denuncia", denuncia.getSelectedItem().toString());
            campos.put("proteccion", proteccion.getSelectedItem().toString());
            campos.put("detalles", detalles.getText().toString());
            campos.put("ccjefe", et_ccjefe.getText().toString());

            // Updates the shared head document before the insert, so it changes even when the
            // insert below is rejected.
            Config.CC_JEFE = et_ccjefe.getText().toString();

            // insert returns the new rowid, which starts at 1, or -1 when the ccjefe key already
            // exists. That is why only a positive result counts as saved.
            long resultado = db.insert(BaseDatos.Amenazas.TABLA, null, campos);
            if (resultado > 0) {
                MediaPlayer mp = MediaPlayer.create(this.getApplicationContext(), R.raw.ok);
                mp.start();
                mensaje("Registro exitoso!",  "Las amenazas fueron registradas.");
                // Opens a fresh copy of this screen, which prefills again from Config.CC_JEFE, on
                // top of the current one.
                startActivity(new Intent(this, AmenazasActivity.class));
            } else {
                mensaje("Registro duplicada!", "La amenaza ya se encuentra registrada.");
            }
        } catch (Exception e) {
            mensaje("Upps!", e.getMessage());
        }
    }

    /**
     * Runs after upload. It deletes every row whose ccjefe is not 'JULIAN', so the sent threats
     * leave the phone.
     */
    private boolean limpiar() {
        BaseDatos baseDatos = new BaseDatos(this.getApplicationContext());
        SQLiteDatabase db = baseDatos.getReadableDatabase();

        String where = "ccjefe<>'JULIAN'";

        // delete returns the number of rows removed. true comes back only when at least one row
        // went and the sound started. The sync callback does not read the result.
        if(db.delete(BaseDatos.Amenazas.TABLA, where, null)>0){
            try{
                MediaPlayer mp = MediaPlayer.create(this.getApplicationContext(), R.raw.ok);
                mp.start();
                return true;
            }catch(Exception e){
                return false;
            }
        }
        return false;
    }

    /**
     * Builds a dialog that cannot be dismissed by tapping outside it and that closes only through
     * its "cerrar" button. It must run on the UI thread, which is why the worker thread wraps its
     * calls in runOnUiThread.
     */
    public void mensaje(String titulo, String text){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text)
                .setCancelable(false)
                .setTitle(titulo)
                .setPositiveButton("cerrar",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        }
                )
        ;
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void sincronizarAmenazas(View v){
        // hayInternet waits for a ping on the calling thread, here the UI thread, before anything
        // is queried.
        if(Config.hayInternet(v.getContext())) {
            SQLiteDatabase baseDatos = new BaseDatos(this.getApplicationContext()).getReadableDatabase();

            // Selects every stored threat row, not just the rows for the current head.
            res = baseDatos.rawQuery("SELECT * FROM "+BaseDatos.Amenazas.TABLA,null);
            cantidadDeDatos = res.getCount();
            // cursorToString already returns JSON text and closes res. Gson then encodes that text
            // again as a quoted JSON string, so [{"a":1}] is sent as "[{\"a\":1}]" with the outer
            // quotes.
            String json = new Gson().toJson(Config.cursorToString(res));

            // With zero rows only a message is shown, and no dialog or thread is started.
            if(cantidadDeDatos==0){
                mensaje("Sincronización!","No hay amenazas por sincronizar.");

            } else {
                progressDialog = new ProgressDialog(this);
                // The maximum is the row count. The bar moves by one through the handler, and the
                // setProgress(100) further down is capped at this maximum, so three rows end at 3
                // of 3.
                progressDialog.setMax(cantidadDeDatos);
                progressDialog.setMessage("Enviando registros a Bogotá.");
                progressDialog.setTitle("Sincronizando");
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.show();
                progressDialog.setCancelable(false);

                // The pause and the request setup run off the UI thread, so the screen stays
                // responsive while the dialog text changes.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            runOnUiThread(() -> progressDialog.setMessage("Enviando registros a Bogotá."));
                            // The half-second pause lets the first text stay visible before the
                            // longer ellipsis replaces it.
                            Thread.sleep(500);
                            runOnUiThread(() -> progressDialog.setMessage("Enviando registros a Bogotá..."));
                            // Sends one message to the main-thread handler, which advances the bar
                            // by one step.
                            handle.sendMessage(handle.obtainMessage());
                            // Ion returns at once and the callback runs later, so the setProgress
                            // below happens before the response arrives. All rows go in a single
                            // POST, with "seccion" selecting the target table. Dialogs are only
                            // touched on the UI thread.
                            Ion.with(AmenazasActivity.this)
                                    .load("https://encuestas.example/caracterizacion/app_registrarJson.php")
                                    .setBodyParameter("cantidad", ""+cantidadDeDatos)
                                    .setBodyParameter("json", json)
                                    .setBodyParameter("seccion", "amenazas")
                                    .asJsonObject()
                                    .setCallback(new FutureCallback<JsonObject>() {
                                        @Override
                                        public void onCompleted(Exception e, JsonObject result) {
                                            // A failed request leaves the local rows as they are.
                                            progressDialog.dismiss();
                                            // e is non-null when the request fails or when the
                                            // reply cannot be parsed as a JSON object.
                                            if (e != null) {
                                                mensaje("Sincronización fallida!", "Los datos no se enviaron completos, \nverifique su internet.");
                                                return;
                                            }
                                            // Success is judged only by the absence of an
                                            // exception. The content of result is not checked
                                            // before the local rows are deleted.
                                            limpiar();
                                            mensaje("Sincronización exitosa!",
                                                    "Se enviaron "+cantidadDeDatos+" registros.");
                                        }
                                    });
                            runOnUiThread(() -> progressDialog.setProgress(100));
                        }catch (Exception e){
                            // Reached when the sleep is interrupted or setting up the request
                            // throws. It reports the same failure text as a failed response.
                            runOnUiThread(() -> mensaje("Sincronización fallida!", "Los datos no se enviaron completos, \nverifique su internet."));
                        }
                    }
                }).start();

            }
        } else {
            mensaje("No hay conexión!", "No hay conexión a internet.");
        }
    }
}
