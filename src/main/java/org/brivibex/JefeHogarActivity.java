/*
 * Collects a household head's survey answers from a long form of spinners, text fields and two
 * municipality autocomplete fields, and stores them as one row of the local victims table. It can
 * also upload every stored row to a remote service. registrarJefeDeHogar first asks existe whether
 * the same document type and number is already stored, then builds a ContentValues from the
 * widgets that inicializar bound, inserts it, and saves the household head in shared preferences.
 * sincronizarTodasLasVictimas turns all rows into JSON and posts them with Ion from a worker
 * thread; after a reply with no error it calls limpiar to delete the local rows. Results and
 * errors are shown through mensaje dialogs.
 */
package org.brivibex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import datos.BaseDatos;
import datos.Config;

public class JefeHogarActivity extends AppCompatActivity {


    TextInputEditText et_anio, et_dia, et_encuestador, et_documento, et_nombre, et_eps, et_ips, et_enfermedad;
    AutoCompleteTextView tv_muni_origen, tv_municipio;
    /**
     * Cursor over all victims rows, set by sincronizarTodasLasVictimas before the row count and
     * the JSON text are taken from it.
     */
    Cursor res;
    /**
     * A new dialog is created for each upload; the worker thread, the handle Handler and the Ion
     * callback all reach it through this field.
     */
    ProgressDialog progressDialog;

    String respuesta = "";
    /**
     * cantidadDeDatos holds the row count of the latest upload: it sets the dialog maximum, is
     * sent as the cantidad parameter and is quoted in the success message.
     */
    int cantidad = 0, cantidadDeDatos = 0;


    /**
     * Most spinner answers are stored as the full text of the selected item, but tipodoc, mes,
     * departamento and depto_origen are cut to a leading code before saving, so those item texts
     * must begin with that code.
     */
    Spinner e_tipodoc, e_pension, e_etnia, e_victima, e_servicios, e_sexo, e_cuidados, e_enfermado, e_discapacidad, e_labor,
            e_departamento, e_estadocivil, e_depto_origen, e_mes, e_sabe_leer, e_porque_noestudia, e_alimentacion_escolar,
            e_pertenece_org, e_que_org, e_representado_org, e_que_estudia,e_estudia, e_quehizo_curarse, e_estudio,
            e_trabaja, e_tiempoconsintrabajo, e_tiempo_llegar_ips,e_reparacionTrabajo, e_otrotrabajo, e_salario,e_tipo_salario,e_demora,
            e_salud, e_programa, e_actividadecono, e_ancestral, e_orientacionsexual, e_citologia, e_planifica, e_embarazada, e_ultimoparto, e_hijos, e_aborto, e_aborto_conflicto,
            e_integrantes,e_recursos_estudio;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jefe_hogar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar installed on the line above; calling it before
        // setSupportActionBar would give no bar to configure.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // inicializar must run after setContentView, because it looks up every widget by id in
        // that layout.
        inicializar();
    }


    private void inicializar() {

        tv_muni_origen = findViewById(R.id.muni_origen);
        tv_municipio = findViewById(R.id.municipio);

        // Both autocomplete fields share one adapter over the same string array;
        // registrarJefeDeHogar later parses the first four characters of whatever text they hold,
        // typed or picked.
        String[] municipioDatos = getResources().getStringArray(R.array.municipio_datos);
        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, municipioDatos);

        tv_muni_origen.setAdapter(adapter);
        tv_municipio.setAdapter(adapter);


        e_tipodoc = findViewById(R.id.tipodoc);
        e_mes = findViewById(R.id.mes);
        e_sexo = findViewById(R.id.sexo);
        e_estadocivil = findViewById(R.id.estadocivil);
        e_depto_origen = findViewById(R.id.depto_origen);
        e_etnia = findViewById(R.id.etnia);
        e_victima = findViewById(R.id.victima);
        e_servicios = findViewById(R.id.servicios);
        e_integrantes = findViewById(R.id.integrantes);
        e_sabe_leer = findViewById(R.id.sabe_leer);

        e_estudio = findViewById(R.id.estudio);
        e_estudia = findViewById(R.id.estudia);
        e_que_estudia = findViewById(R.id.que_estudia);
        e_recursos_estudio = findViewById(R.id.recursos_estudio);
        e_alimentacion_escolar = findViewById(R.id.alimentacion_escolar);
        e_porque_noestudia = findViewById(R.id.porque_noestudia);
        e_programa = findViewById(R.id.programa);

        e_trabaja = findViewById(R.id.trabaja);
        e_tiempoconsintrabajo = findViewById(R.id.tiempoconsintrabajo);
        e_labor = findViewById(R.id.labor);
        e_actividadecono = findViewById(R.id.actividadecono);
        e_ancestral = findViewById(R.id.ancestral);
        e_reparacionTrabajo = findViewById(R.id.reparacionTrabajo);
        e_otrotrabajo = findViewById(R.id.otrotrabajo);
        e_salario = findViewById(R.id.salario);
        e_tipo_salario = findViewById(R.id.tipo_salario);
        e_demora = findViewById(R.id.demora);

        e_salud = findViewById(R.id.salud);
        e_pension = findViewById(R.id.pension);
        e_tiempo_llegar_ips = findViewById(R.id.tiempo_llegar_ips);
        e_enfermado = findViewById(R.id.enfermado);
        e_discapacidad = findViewById(R.id.discapacidad);
        e_cuidados = findViewById(R.id.cuidados);

        e_pertenece_org = findViewById(R.id.pertenece_org);
        e_que_org = findViewById(R.id.que_org);
        e_representado_org = findViewById(R.id.representado_org);

        e_orientacionsexual = findViewById(R.id.orientacionsexual);
        e_citologia = findViewById(R.id.citologia);
        e_planifica = findViewById(R.id.planifica);
        e_embarazada = findViewById(R.id.embarazada);
        e_ultimoparto = findViewById(R.id.ultimoparto);
        e_hijos = findViewById(R.id.hijos);
        e_aborto_conflicto = findViewById(R.id.aborto_conflicto);
        e_aborto = findViewById(R.id.aborto);


        e_departamento = findViewById(R.id.departamento);
        e_quehizo_curarse = findViewById(R.id.quehizo_curarse);

        et_documento = findViewById(R.id.documento);
        et_nombre = findViewById(R.id.nombre);
        et_dia = findViewById(R.id.dia);
        et_anio = findViewById(R.id.anio);
        et_eps = findViewById(R.id.eps);
        et_ips = findViewById(R.id.ips);
        et_enfermedad = findViewById(R.id.enfermedad);
        et_encuestador = findViewById(R.id.encuestador);

        // Pre-fills the surveyor name from Config.ENCUESTADOR, which LoginActivity sets on a
        // successful login; the field stays editable and its current text is what gets stored.
        et_encuestador.setText(Config.ENCUESTADOR);

    }

    /**
     * Click handler that saves the form as one row. Exceptions thrown while reading widgets or
     * parsing codes are caught below, before any insert. Examples are municipality text shorter
     * than four characters, which makes substring throw, or leading characters that are not
     * digits, which makes parseInt throw.
     */
    public void registrarJefeDeHogar(View v) {

        try {

            // Duplicates are detected by the pair of two-character document type and document
            // number, not by the whole row.
            if (!existe()) {
                BaseDatos bd = new BaseDatos(getApplicationContext());
                SQLiteDatabase datos = bd.getWritableDatabase();

                ContentValues valores = new ContentValues();
                // Only the first two characters of the selected document type are stored; existe,
                // ccjefe and the saved preference use the same prefix, so all of them must change
                // together.
                valores.put("tipodoc", e_tipodoc.getSelectedItem().toString().substring(0, 2));
                valores.put("documento", et_documento.getText().toString());
                valores.put("nombre", et_nombre.getText().toString());
                valores.put("genero", e_sexo.getSelectedItem().toString());

                // The date is built as year/month/day, with the month taken from the first two
                // characters of the month spinner and the day left unpadded: year 1985, a month
                // item starting 03 and day 7 give 1985/03/7.
                valores.put("fecha_nacimiento",
                        et_anio.getText().toString() + "/" +
                                e_mes.getSelectedItem().toString().substring(0, 2) + "/" +
                                et_dia.getText().toString());

                // The relationship is fixed because this form registers only the household head.
                valores.put("parentesco", "JEFE(A) DE HOGAR");

                valores.put("trabaja", e_trabaja.getSelectedItem().toString());
                valores.put("actividad_economica", e_actividadecono.getSelectedItem().toString());
                valores.put("empleo_ancestral", e_ancestral.getSelectedItem().toString());
                valores.put("empleo_gobierno", e_reparacionTrabajo.getSelectedItem().toString());
                // No widget on this form feeds programa_empleo, fecha_encuesta,
                // corregimiento_vereda or corregimiento_origen, so they are written as empty
                // strings.
                valores.put("programa_empleo", "");
                valores.put("salario", e_salario.getSelectedItem().toString());
                valores.put("tipo_salario", e_tipo_salario.getSelectedItem().toString());
                valores.put("tiempo_consin_empleo", e_tiempoconsintrabajo.getSelectedItem().toString());
                valores.put("labor", e_labor.getSelectedItem().toString());
                valores.put("otro_trabajo", e_otrotrabajo.getSelectedItem().toString());
                valores.put("demora_llegar_trabajo", e_demora.getSelectedItem().toString());


                valores.put("ultimo_nivel_educativo", e_estudio.getSelectedItem().toString());
                valores.put("estudia_actualmente", e_estudia.getSelectedItem().toString());
                valores.put("estudio_actual", e_que_estudia.getSelectedItem().toString());

                valores.put("salud", e_salud.getSelectedItem().toString());
                valores.put("eps", et_eps.getText().toString());
                valores.put("ips", et_ips.getText().toString());
                valores.put("tiempo_llegar_ips", e_tiempo_llegar_ips.getSelectedItem().toString());
                valores.put("discapacidad", e_discapacidad.getSelectedItem().toString());
                valores.put("pension", e_pension.getSelectedItem().toString());
                valores.put("etnia", e_etnia.getSelectedItem().toString());
                valores.put("vinculado_programa", e_programa.getSelectedItem().toString());

                valores.put("fecha_encuesta", "");

                // Department and municipality codes are parsed as integers and stored back as
                // text, which drops leading zeros: a department item beginning 027 is stored as
                // 27, and municipality text beginning 0042 as 42.
                valores.put("departamento", "" + Integer.parseInt(e_departamento.getSelectedItem().toString().substring(0, 3)));
                valores.put("municipio", "" + Integer.parseInt(tv_municipio.getText().toString().substring(0, 4)));
                valores.put("corregimiento_vereda", "");

                valores.put("regitrado_unidad_de_victimas", e_victima.getSelectedItem().toString());
                valores.put("solicitado_servicios_como_victima", e_servicios.getSelectedItem().toString());

                // ccjefe joins the type prefix and the number with no separator, so a type
                // starting AB and number 123 give AB123; the same value is written to preferences
                // as CCJEFE after a successful insert.
                valores.put("ccjefe", e_tipodoc.getSelectedItem().toString().substring(0, 2) + et_documento.getText().toString());
                valores.put("encuestador", et_encuestador.getText().toString());

                valores.put("miebros_familia", e_integrantes.getSelectedItem().toString());
                valores.put("enfermado", e_enfermado.getSelectedItem().toString());
                valores.put("enfermedad", et_enfermedad.getText().toString());
                valores.put("quehizo_curarse", e_quehizo_curarse.getSelectedItem().toString());
                valores.put("sabe_leer", e_sabe_leer.getSelectedItem().toString());
                valores.put("porque_noestudia", e_porque_noestudia.getSelectedItem().toString());
                valores.put("alimentacion_escolar", e_alimentacion_escolar.getSelectedItem().toString());
                valores.put("cuidados", e_cuidados.getSelectedItem().toString());
                valores.put("pertenece_org", e_pertenece_org.getSelectedItem().toString());
                valores.put("que_org", e_que_org.getSelectedItem().toString());
                valores.put("representado_org", e_representado_org.getSelectedItem().toString());
                valores.put("estadocivil", e_estadocivil.getSelectedItem().toString());

                // Origin codes follow the same parse rule as the current department and
                // municipality, including the loss of leading zeros.
                valores.put("departamento_origen", "" + Integer.parseInt(e_depto_origen.getSelectedItem().toString().substring(0, 3)));
                valores.put("municipio_origen", "" + Integer.parseInt(tv_muni_origen.getText().toString().substring(0, 4)));
                valores.put("corregimiento_origen", "");

                valores.put("orientacionsexual", e_orientacionsexual.getSelectedItem().toString());
                valores.put("citologia", e_citologia.getSelectedItem().toString());
                valores.put("planifica", e_planifica.getSelectedItem().toString());
                valores.put("embarazada", e_embarazada.getSelectedItem().toString());
                valores.put("ultimoparto", e_ultimoparto.getSelectedItem().toString());
                valores.put("hijos", e_hijos.getSelectedItem().toString());
                valores.put("aborto", e_aborto.getSelectedItem().toString());
                valores.put("aborto_conflicto", e_aborto_conflicto.getSelectedItem().toString());
                valores.put("recursos_estudio", e_recursos_estudio.getSelectedItem().toString());



                // insert returns the new row id, or -1 when SQLite rejects the row, so only a
                // positive id counts as success.
                long i = datos.insert(BaseDatos.Victima.TABLA, null, valores);

                if (i > 0) {
                    MediaPlayer player = MediaPlayer.create(getApplicationContext(), R.raw.ok);
                    player.start();
                    // commit writes the household head's key, name and surveyor synchronously, so
                    // they are stored before the next activity is started.
                    SharedPreferences sharedPref = getSharedPreferences("afrodes", Context.MODE_PRIVATE);

                    SharedPreferences.Editor editor = sharedPref.edit();

                    editor.putString("CCJEFE", e_tipodoc.getSelectedItem().toString().substring(0, 2) + et_documento.getText().toString());
                    editor.putString("NOMBREJEFE", et_nombre.getText().toString());
                    editor.putString("ENCUESTADOR", et_encuestador.getText().toString());
                    editor.commit();
                    mensaje("Registro exitoso!", "La víctima fue registrada.");
                    // Starts a fresh copy of this activity to give an empty form; the current
                    // instance is not finished, so it stays on the back stack beneath it.
                    Intent intent = new Intent(this, JefeHogarActivity.class);
                    startActivity(intent);

                } else {
                    // A rejected insert is reported as a duplicate whatever SQLite's reason was.
                    mensaje("Registro duplicado!", "La víctima ya se encuentra registrada.");
                }

            } else {

                mensaje("Registro duplicado!", "La víctima ya se encuentra registrada.");
            }

        } catch (Exception exception) {
            // Any failure while reading widgets, parsing codes or running the success steps is
            // shown with the exception's own message.
            mensaje("Upps!", exception.getMessage());
        }

    }

    /**
     * Returns true when some row already has the selected two-character document type and the
     * typed document number, which are passed as bound arguments. A failure while moving the
     * cursor counts as not found, and the finally block closes the cursor on every path once the
     * query has run.
     */
    private boolean existe() {

        BaseDatos bd = new BaseDatos(getApplicationContext());
        SQLiteDatabase datos = bd.getReadableDatabase();

        String query = "SELECT * FROM " + BaseDatos.Victima.TABLA + " WHERE " + "tipodoc" + "=?" + " AND " +
                "documento" + "=?";

        Cursor dato = datos.rawQuery(query, new String[]{
                e_tipodoc.getSelectedItem().toString().substring(0, 2),
                et_documento.getText().toString()});
        try {
            if (dato.moveToFirst()) {
                return true;

            } else {
                return false;
            }

        } catch (Exception ex) {
            return false;
        } finally {
            dato.close();
        }
    }


    /**
     * Deletes local victims rows after an upload and plays the confirmation sound. The where
     * clause keeps only rows whose tipodoc equals the literal shown, while rows saved by
     * registrarJefeDeHogar have a two-character tipodoc, so each of them is removed. Returns true
     * only when at least one row was deleted and the sound started without error.
     */
    private boolean limpiar() {
        BaseDatos bd = new BaseDatos(getApplicationContext());
        SQLiteDatabase datos = bd.getReadableDatabase();

        // Las víctimas enviadas salen del teléfono
        long i = datos.delete(BaseDatos.Victima.TABLA, "tipodoc" + "<>'CAMILO'", null);

        if (i > 0) {
            try {
                MediaPlayer player = MediaPlayer.create(getApplicationContext(), R.raw.ok);
                player.start();
                return true;
            } catch (Exception e) {
                return false;
            }

        } else {
            return false;
        }

    }


    /**
     * Only opens ListaVictimasActivity, which lists the stored rows; no data is sent from here.
     */
    public void sincronizarVictimas(View v) {
        Intent intent = new Intent(this, ListaVictimasActivity.class);
        startActivity(intent);

    }


    /**
     * Click handler that uploads every local row in one request. Nothing is sent when
     * Config.hayInternet returns false or the table is empty. Local rows are deleted only after
     * Ion reports a reply with no error, so after a failed upload the rows stay for another
     * attempt.
     */
    public void sincronizarTodasLasVictimas(View v) {

        if (Config.hayInternet(v.getContext())) {
            BaseDatos bd = new BaseDatos(getApplicationContext());
            SQLiteDatabase datos = bd.getReadableDatabase();

            String query = "SELECT * FROM " + BaseDatos.Victima.TABLA;

            res = datos.rawQuery(query, null);
            // This one count drives the empty check, the dialog maximum, the cantidad parameter
            // and the final message.
            cantidadDeDatos = res.getCount();

            // Config.cursorToString turns the cursor rows into an object that Gson serialises;
            // this happens on the UI thread, before the empty check.
            String json = new Gson().toJson(Config.cursorToString(res));

            if (cantidadDeDatos == 0) {
                mensaje("Sincronización!", "No hay registros por sincronizar.");

            } else {

                progressDialog = new ProgressDialog(this);
                //Definimos el progreso máximo, que es la cantidad de registros
                progressDialog.setMax(cantidadDeDatos);
                //Definimos el mensaje el diálogo
                progressDialog.setMessage("Enviando registros a Bogotá.");
                //Definimos el título del diálogo
                progressDialog.setTitle("Sincronizando");
                //Definimos el estilo del diálogo
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                //Mostramos el progressDialog
                progressDialog.show();

                // Not cancelable, so the dialog stays up until the Ion callback dismisses it.
                progressDialog.setCancelable(false);


                //Enviamos los registros en un hilo
                Thread hilo = new Thread(new Runnable() {
                    // Runs the short pause and the request setup off the main thread. Views are
                    // changed from here only through runOnUiThread or the handle Handler, because
                    // Android views may be touched only on the main thread.
                    public void run() {

                        try {
                            // Cambiamos el mensaje del diálogo y hacemos una espera de 500 ms antes del envío

                            runOnUiThread(() -> progressDialog.setMessage("Enviando registros a Bogotá."));

                            Thread.sleep(500);
                            runOnUiThread(() -> progressDialog.setMessage("Enviando registros a Bogotá..."));
                            // Sends an empty message to handle, which advances the bar by one step
                            // on the main thread.
                            handle.sendMessage(handle.obtainMessage());


                            // Posts the row count, the JSON text and a section name as form body
                            // parameters and expects a JSON object back. setCallback returns at
                            // once, so the lines after it run before any reply arrives.
                            Ion.with(JefeHogarActivity.this)
                                    .load("https://servidor.example/caracterizacion/app_registrarJson.php")
                                    .setBodyParameter("cantidad", "" + cantidadDeDatos)
                                    .setBodyParameter("json", json)
                                    .setBodyParameter("seccion", "victimas")
                                    .asJsonObject()
                                    .setCallback(new FutureCallback<JsonObject>() {
                                        @Override
                                        public void onCompleted(Exception e, JsonObject result) {

                                            // The progress dialog is closed before either result
                                            // dialog appears; on error the method returns without
                                            // touching the local rows.
                                            progressDialog.dismiss();
                                            if (e != null) {
                                                mensaje("Sincronización fallida!", "Los datos no se enviaron completos, \nverifique su internet.");
                                                return;
                                            }
                                            // This is the only place uploaded rows are removed,
                                            // and it is reached only after a reply without error.
                                            limpiar();
                                            mensaje("Sincronización exitosa!", "Se enviaron " + cantidadDeDatos + " registros.");

                                        }
                                    });

                            // Runs right after the request is queued, not when it completes.
                            runOnUiThread(() -> progressDialog.setProgress(100));


                        } catch (Exception ee) {
                            // Exceptions on the worker thread, such as an interrupted sleep, are
                            // shown on the main thread because mensaje builds a dialog.
                            runOnUiThread(() -> mensaje("Sincronización fallida!", "Los datos no se enviaron completos, \nverifique su internet."));
                        }


                    }
                });
                hilo.start();
            }
        } else {
            mensaje("No hay conexión!", "No hay conexión a internet.");
        }
    }


    //Creamos el Handler para manejar el progressDialog en otro thread
    Handler handle = new Handler() {
        // Created along with the activity on the main thread, so messages are handled there; each
        // one adds one step to the current progress dialog.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            progressDialog.incrementProgressBy(1);

        }
    };


    /**
     * Shows an alert with a title, a message and a single close button; it builds a new dialog on
     * every call and is used for the results and errors of this screen.
     */
    public void mensaje(String titulo, String mensaje) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(mensaje)
                .setCancelable(false)
                .setTitle(titulo)
                .setPositiveButton("cerrar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {


                        // The dialog was made non-cancelable, so Back and taps outside it do not
                        // close it and this button is the way out.
                        dialog.cancel();
                    }
                });
        final AlertDialog alertDialog = builder.create();

        if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }


        alertDialog.show();
    }


}
