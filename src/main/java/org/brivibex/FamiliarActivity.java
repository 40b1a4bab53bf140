/*
 * Collects one household member's survey answers from a long form and stores them as a row in the
 * local SQLite table named by BaseDatos.Victima.TABLA. onCreate sets up the screen. inicializar
 * then binds every spinner and text field, fills both municipality pickers from a string resource,
 * and pre-fills the surveyor and household-head fields from shared preferences. The click handler
 * registrarFamiliar first asks existe whether the same document type and number is already stored.
 * It then builds a ContentValues row from the widgets, inserts it and reports the outcome through
 * mensaje. sincronizarFamiliar opens the victims list screen.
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
import android.widget.TextView;

import datos.BaseDatos;
import datos.Config;

public class FamiliarActivity extends AppCompatActivity {

    String respuesta = "";
    int cantidad = 0;
    int cantidadDeDatos = 0;
    ProgressDialog progressDialog;
    /**
     * Each message posted to this handler advances progressDialog by one step, so progressDialog
     * must be assigned before any message is sent.
     */
    Handler handle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            progressDialog.incrementProgressBy(1);
        }
    };

    Cursor res;
    TextView titulo;

    /**
     * registrarFamiliar parses the first four characters of these fields' text as a number, so the
     * entry picked from the list must start with a four-digit code.
     */
    AutoCompleteTextView tv_muni_origen;
    AutoCompleteTextView tv_municipio;

    /**
     * Most selections are stored as their full displayed text; document type, month and both
     * department spinners are first cut to a leading code.
     */
    Spinner e_tipodoc;
    Spinner e_mes;
    Spinner e_sexo;
    Spinner e_estadocivil;
    Spinner e_depto_origen;
    Spinner e_etnia;
    Spinner e_victima;
    Spinner e_servicios;
    Spinner e_integrantes;
    Spinner e_sabe_leer;
    Spinner e_estudio;
    Spinner e_estudia;
    Spinner e_que_estudia;
    Spinner e_recursos_estudio;
    Spinner e_alimentacion_escolar;
    Spinner e_porque_noestudia;
    Spinner e_programa;
    Spinner e_trabaja;
    Spinner e_tiempoconsintrabajo;
    Spinner e_labor;
    Spinner e_actividadecono;
    Spinner e_ancestral;
    Spinner e_reparacionTrabajo;
    Spinner e_otrotrabajo;
    Spinner e_salario;
    Spinner e_tipo_salario;
    Spinner e_demora;
    Spinner e_salud;
    Spinner e_pension;
    Spinner e_tiempo_llegar_ips;
    Spinner e_enfermado;
    Spinner e_discapacidad;
    Spinner e_cuidados;
    Spinner e_pertenece_org;
    Spinner e_que_org;
    Spinner e_representado_org;

    Spinner e_orientacionsexual;
    Spinner e_citologia;
    Spinner e_planifica;
    Spinner e_embarazada;
    Spinner e_ultimoparto;
    Spinner e_hijos;
    Spinner e_aborto;
    Spinner e_aborto_conflicto;
    Spinner e_departamento;
    Spinner e_quehizo_curarse;
    Spinner e_parentesco;

    /**
     * Text fields are stored as typed, with no trimming or validation.
     */
    TextInputEditText et_documento;
    TextInputEditText et_nombre;
    TextInputEditText et_dia;
    TextInputEditText et_anio;
    TextInputEditText et_eps;
    TextInputEditText et_ips;
    TextInputEditText et_enfermedad;
    TextInputEditText et_encuestador;
    TextInputEditText et_ccjefe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before inicializar runs, or every findViewById lookup there
        // returns null.
        setContentView(R.layout.activity_familiar);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because the toolbar was installed as the
        // action bar on the line above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        inicializar();
    }

    private void inicializar(){

        titulo = findViewById(R.id.titulo);

        tv_muni_origen = findViewById(R.id.muni_origen);
        tv_municipio = findViewById(R.id.municipio);
        String[] mun_dato = getResources().getStringArray(R.array.municipio_datos);
        // One adapter serves both fields, so the origin and current municipality offer the same
        // list.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mun_dato);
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
        e_hijos= findViewById(R.id.hijos);
        e_aborto = findViewById(R.id.aborto);
        e_aborto_conflicto = findViewById(R.id.aborto_conflicto);
        e_departamento = findViewById(R.id.departamento);
        e_quehizo_curarse = findViewById(R.id.quehizo_curarse);
        e_parentesco = findViewById(R.id.parentesco);


        et_documento = findViewById(R.id.documento);
        et_nombre = findViewById(R.id.nombre);
        et_dia = findViewById(R.id.dia);
        et_anio = findViewById(R.id.anio);
        et_eps = findViewById(R.id.eps);
        et_ips = findViewById(R.id.ips);
        et_enfermedad = findViewById(R.id.enfermedad);
        et_encuestador = findViewById(R.id.encuestador);
        et_ccjefe = findViewById(R.id.ccjefe);

        // Values are read from the private "afrodes" preferences file; when none are saved, the
        // head-of-household field shows "CC" and the name and surveyor are blank.
        SharedPreferences prefes = getSharedPreferences("afrodes", Context.MODE_PRIVATE);

        String CcJefe = prefes.getString("CCJEFE", "CC");
        String NombreJefe = prefes.getString("NOMBREJEFE", "");
        String Encuestador = prefes.getString("ENCUESTADOR", "");

        et_encuestador.setText(Encuestador);
        et_ccjefe.setText(CcJefe);

        // Appends the head's name to the title text from the layout; with no saved name the title
        // just gains a trailing space.
        titulo.setText(titulo.getText() +" "+NombreJefe);

    }

    /**
     * Takes a View so it can serve as a button click handler; every failure ends in a dialog
     * rather than an exception.
     */
    public void registrarFamiliar(View view){

        try {

            // A matching existing record and a blank head-of-household ID both stop here with the
            // same dialog and insert nothing; because CCJEFE defaults to "CC", the field is blank
            // only if the user cleared it.
            if (existe() || et_ccjefe.getText().toString().isEmpty()) {

                mensaje("Registro erroneo!", "Falta la cédula del jefe del hogar.");

                return;

            }

            // A new helper is built on each call and the writable database is requested from it.
            BaseDatos dbHelper = new BaseDatos(getApplicationContext());
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            ContentValues values = new ContentValues();
            // Only the first two characters of the chosen document type are kept, e.g. an item
            // beginning "CC" stores "CC". existe cuts the same way, so its lookup matches stored
            // rows. An item shorter than two characters throws and ends in the catch below.
            values.put("tipodoc", e_tipodoc.getSelectedItem().toString().substring(0, 2));
            values.put("documento", et_documento.getText().toString());
            values.put("nombre", et_nombre.getText().toString());
            values.put("genero", e_sexo.getSelectedItem().toString());
            // Builds year/month/day from the raw inputs: year "1980", a month item beginning "03"
            // and day "7" give "1980/03/7", with no padding of the day and no check of the date.
            values.put("fecha_nacimiento", et_anio.getText().toString() + "/" + e_mes.getSelectedItem().toString().substring(0, 2) + "/" + et_dia.getText().toString());
            values.put("parentesco", e_parentesco.getSelectedItem().toString());
            values.put("trabaja", e_trabaja.getSelectedItem().toString());
            values.put("actividad_economica", e_actividadecono.getSelectedItem().toString());
            values.put("empleo_ancestral", e_ancestral.getSelectedItem().toString());
            values.put("empleo_gobierno", e_reparacionTrabajo.getSelectedItem().toString());
            values.put("programa_empleo", "");
            values.put("salario", e_salario.getSelectedItem().toString());
            values.put("tipo_salario", e_tipo_salario.getSelectedItem().toString());
            values.put("tiempo_consin_empleo", e_tiempoconsintrabajo.getSelectedItem().toString());
            values.put("labor", e_labor.getSelectedItem().toString());
            values.put("otro_trabajo", e_otrotrabajo.getSelectedItem().toString());
            values.put("demora_llegar_trabajo", e_demora.getSelectedItem().toString());
            values.put("ultimo_nivel_educativo", e_estudio.getSelectedItem().toString());
            values.put("estudia_actualmente", e_estudia.getSelectedItem().toString());
            values.put("estudio_actual", e_que_estudia.getSelectedItem().toString());
            values.put("salud", e_salud.getSelectedItem().toString());
            values.put("eps", et_eps.getText().toString());
            values.put("ips", et_ips.getText().toString());
            values.put("tiempo_llegar_ips", e_tiempo_llegar_ips.getSelectedItem().toString());
            values.put("discapacidad", e_discapacidad.getSelectedItem().toString());
            values.put("pension", e_pension.getSelectedItem().toString());
            values.put("etnia", e_etnia.getSelectedItem().toString());
            values.put("vinculado_programa", e_programa.getSelectedItem().toString());
            values.put("fecha_encuesta", "");
            // The first three characters are parsed and re-stringified, dropping leading zeros: an
            // item beginning "005" stores "5"; non-digits there throw NumberFormatException.
            values.put("departamento", Integer.parseInt(e_departamento.getSelectedItem().toString().substring(0, 3)) + "");
            // Same idea with four characters: text beginning "0012" stores "12"; text shorter than
            // four characters or not numeric throws and reaches the catch.
            values.put("municipio", Integer.parseInt(tv_municipio.getText().toString().substring(0, 4)) + "");
            values.put("corregimiento_vereda", "");
            values.put("regitrado_unidad_de_victimas", e_victima.getSelectedItem().toString());
            values.put("solicitado_servicios_como_victima", e_servicios.getSelectedItem().toString());
            values.put("ccjefe", et_ccjefe.getText().toString());
            // The surveyor column takes Config.ENCUESTADOR, not the text shown in et_encuestador.
            values.put("encuestador", Config.ENCUESTADOR);
            values.put("miebros_familia", e_integrantes.getSelectedItem().toString());
            values.put("enfermado", e_enfermado.getSelectedItem().toString());
            values.put("enfermedad", et_enfermedad.getText().toString());
            values.put("quehizo_curarse", e_quehizo_curarse.getSelectedItem().toString());
            values.put("sabe_leer", e_sabe_leer.getSelectedItem().toString());
            values.put("porque_noestudia", e_porque_noestudia.getSelectedItem().toString());
            values.put("alimentacion_escolar", e_alimentacion_escolar.getSelectedItem().toString());
            values.put("cuidados", e_cuidados.getSelectedItem().toString());
            values.put("pertenece_org", e_pertenece_org.getSelectedItem().toString());
            values.put("que_org", e_que_org.getSelectedItem().toString());
            values.put("representado_org", e_representado_org.getSelectedItem().toString());
            values.put("estadocivil", e_estadocivil.getSelectedItem().toString());
            values.put("departamento_origen", Integer.parseInt(e_depto_origen.getSelectedItem().toString().substring(0, 3)) + "");
            values.put("municipio_origen", Integer.parseInt(tv_muni_origen.getText().toString().substring(0, 4)) + "");
            values.put("corregimiento_origen", "");
            values.put("orientacionsexual", e_orientacionsexual.getSelectedItem().toString());
            values.put("citologia", e_citologia.getSelectedItem().toString());
            values.put("planifica", e_planifica.getSelectedItem().toString());
            values.put("embarazada", e_embarazada.getSelectedItem().toString());
            values.put("ultimoparto", e_ultimoparto.getSelectedItem().toString());
            values.put("hijos", e_hijos.getSelectedItem().toString());
            values.put("aborto", e_aborto.getSelectedItem().toString());
            values.put("aborto_conflicto", e_aborto_conflicto.getSelectedItem().toString());
            values.put("recursos_estudio", e_recursos_estudio.getSelectedItem().toString());

            // insert returns the new row id, or -1 when SQLite rejects the row, so any rejection
            // lands in the else branch.
            long newRowId = db.insert(BaseDatos.Victima.TABLA, null, values);

            if (newRowId > 0) {

                // Plays an audio cue on success alongside the dialog.
                MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.ok);
                mediaPlayer.start();

                mensaje("Registro exitoso!", "El familiar fue registrado.");

                // Starts a fresh instance of this screen so the next member is entered on an empty
                // form; this instance stays underneath on the back stack.
                Intent intent = new Intent(this, FamiliarActivity.class);
                startActivity(intent);

            } else {
                // Every failed insert is reported as a duplicate, whatever the cause.
                mensaje("Registro duplicado!", "Familiar ya se encuentra registrado en el sistema.");

            }
        }catch (Exception e){

            // Parse, substring, null-selection and database errors all end here. The insert is the
            // last step that can fail before saving, so no partial row is written.
            mensaje("Upps!", e.getMessage());

        }

    }

    /**
     * Reports whether a row with the currently selected document type (first two characters) and
     * typed document number already exists; a failure while reading the cursor is treated as "not
     * found".
     */
    private boolean existe() {

        BaseDatos dbHelper = new BaseDatos(getApplicationContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        Cursor c = db.rawQuery("SELECT * FROM "+BaseDatos.Victima.TABLA+" WHERE tipodoc=? AND documento=?", new String[]
                {e_tipodoc.getSelectedItem().toString().substring(0, 2), et_documento.getText().toString()});

        try {
            // moveToFirst is true exactly when the query returned at least one row.
            if (c.moveToFirst())
                return true;
        } catch (Exception e){
            return false;
        } finally {
            c.close();
        }

        return false;
    }

    /**
     * Overwrites recursos_estudio with a fixed literal on every row whose tipodoc differs from the
     * literal in the where clause, plays the success sound and returns true when at least one row
     * changed.
     */
    private boolean limpiar() {

        BaseDatos dbHelper = new BaseDatos(getApplicationContext());
        SQLiteDatabase db = dbHelper.getReadableDatabase();

        ContentValues values = new ContentValues();
        values.put("recursos_estudio", "XYZ");

        // update returns the number of rows changed, so zero matching rows gives false.
        int rowId = db.update(BaseDatos.Victima.TABLA, values, "tipodoc<>'CAMILO'", null);

        try {
            if(rowId>0){
                MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.ok);
                mediaPlayer.start();
                return true;
            }
        }catch (Exception e){
            return false;
        }

        return false;

    }


    /**
     * Opens the victims list screen; nothing is sent or changed here before it starts.
     */
    public void sincronizarFamiliar(View view){
        Intent intent = new Intent(this, ListaVictimasActivity.class);
        startActivity(intent);
    }


    /**
     * Shows a modal dialog with the given title and text. Because it is not cancelable, back or an
     * outside tap does not close it; only the "cerrar" button does.
     */
    public void mensaje(String titulo, String msnj) {
        AlertDialog.Builder msj = new AlertDialog.Builder(this);
        msj.setMessage(msnj)
                .setCancelable(false)
                .setTitle(titulo)
                .setPositiveButton("cerrar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.cancel();
                    }
                });

        AlertDialog alertDialog = msj.create();

        if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }

        alertDialog.show();

    }

}
