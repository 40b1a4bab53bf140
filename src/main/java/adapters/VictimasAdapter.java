/*
 * Shows locally stored victim records as cards and lets the user upload one record to a remote
 * server from its card's button. On a press, the record's rows are read from the SQLite table
 * through BaseDatos and sent as form fields in a POST made with Ion. When the server answers OK,
 * limpiar deletes those rows locally and ListaVictimasActivity is started. Progress and outcomes
 * are shown through a ProgressDialog and the mensaje alert, both built on the constructor's
 * context. The fields res, cantidad, cantidadDeDatos, json, respuesta and progressDialog belong to
 * the adapter, so every card's click handler shares them.
 */
package adapters;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import datos.BaseDatos;
import datos.Config;

import java.util.List;

import model.Victimas;

import org.brivibex.ListaVictimasActivity;
import org.brivibex.R;

public class VictimasAdapter extends RecyclerView.Adapter<VictimasAdapter.ViewHolder> {

    /**
     * Used for the database helper, the dialogs, the sound, the Ion request and starting the
     * activity, so it must be able to show dialogs, as an Activity context can.
     */
    private Context context;
    List<Victimas> listaVictimas;
    /**
     * Replaced on each sync that finds rows; the handler and the request callback act on whichever
     * dialog this field holds at the moment they run.
     */
    ProgressDialog progressDialog;
    /**
     * Reassigned by each query of the click handler; it holds the cursor of the most recent sync.
     */
    Cursor res;
    String respuesta = "";
    /**
     * Counts requests started and is never reset, so it keeps growing across clicks on any card.
     */
    int cantidad = 0;
    /**
     * Row count from the first query of a sync; it decides whether a dialog opens and sets that
     * dialog's maximum.
     */
    int cantidadDeDatos = 0;
    /**
     * Built without a Looper, so it handles messages on the looper of the thread that creates the
     * adapter; each message advances the current progress dialog by one step.
     */
    Handler handle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            progressDialog.incrementProgressBy(1);
        }
    };
    String json = "";

    /**
     * Holds the views of one card, including the button that starts the upload, found once per
     * holder.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nombre;
        public TextView documento;
        public LinearLayout linearVictimas;
        public TextView ccjefe;
        public TextView municipio;
        public TextView json;
        public Button b_sincronizar;
        public CardView cardView;



        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            nombre = itemView.findViewById(R.id.tv_nombre);
            documento = itemView.findViewById(R.id.tv_documento);
            linearVictimas = itemView.findViewById(R.id.linearVictimas);
            ccjefe = itemView.findViewById(R.id.tv_ccjefe);
            municipio = itemView.findViewById(R.id.tv_municipio);
            json = itemView.findViewById(R.id.tv_json);
            b_sincronizar = itemView.findViewById(R.id.sincronizar);
            cardView = itemView.findViewById(R.id.card);
        }
    }

    /**
     * Stores the caller's list itself, not a copy, together with the context.
     */
    public VictimasAdapter(List<Victimas> listaVictimas, Context context) {
        this.listaVictimas = listaVictimas;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false gives the card the RecyclerView's
        // layout parameters without attaching it here.
        View view  = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_victimas, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        // listaItems is final so the click listener below can capture this record.
        final Victimas listaItems = listaVictimas.get(position);
        holder.nombre.setText("" + listaItems.getNombre());
        holder.municipio.setText(listaItems.getMunicipio());
        holder.documento.setText(listaItems.getDocumento());
        holder.ccjefe.setText(listaItems.getCcjefe());
        holder.json.setText(listaItems.getJson());
        // Each bind replaces the button's listener, so a recycled card always uploads the record
        // it currently shows; the listener uses the captured record and never looks the position
        // up again.
        holder.b_sincronizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection only an alert appears and the database is never opened.
                if (Config.hayInternet(v.getContext())) {
                    BaseDatos conn = new BaseDatos(context);
                    final SQLiteDatabase db = conn.getReadableDatabase();
                    // SQLite's || joins tipodoc and documento before comparing, so getDocumento
                    // must hold both already joined: a row with tipodoc CC and documento 123
                    // matches only the key CC123.
                    res = db.rawQuery("SELECT * FROM " + BaseDatos.Victima.TABLA + " where tipodoc||documento =?", new String[]{String.valueOf(listaItems.getDocumento())});
                    cantidadDeDatos = res.getCount();
                    Gson gson = new Gson();
                    json = gson.toJson(Config.cursorToString(res));

                    // With no matching rows no progress dialog is created and only an alert is
                    // shown.
                    if (cantidadDeDatos == 0) {
                        mensaje("Sincronización!", "No hay registros por sincronizar.");
                    } else {
                        // The dialog's maximum is the row count; it cannot be dismissed by the
                        // user, only by the dismiss calls in the paths below.
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setMax(cantidadDeDatos);
                        progressDialog.setMessage("Enviando registros a Bogotá.");
                        progressDialog.setTitle("Sincronizando");
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.show();
                        progressDialog.setCancelable(false);

                        try {

                            // A fresh cursor starts before the first row, regardless of where the
                            // earlier cursor was left.
                            res = db.rawQuery("SELECT * FROM " + BaseDatos.Victima.TABLA + " where tipodoc||documento =?", new String[]{String.valueOf(listaItems.getDocumento())});
                            if (res.moveToNext()) {
                                // The message is queued, so the one-step increment runs only after
                                // this click handler returns.
                                handle.sendMessage(handle.obtainMessage());

                                // Every getString runs now, while the request is built, so res can
                                // be closed right after; parameter names follow the columns except
                                // registrado_unidad_victimas, which reads column
                                // regitrado_unidad_de_victimas. The POST itself runs
                                // asynchronously and its outcome arrives in onCompleted.
                                Ion.with(context)
                                        .load("https://servidor.example/caracterizacion/app_victimas.php")
                                        .setBodyParameter("tipodoc", res.getString(res.getColumnIndex("tipodoc")))
                                        .setBodyParameter("documento", res.getString(res.getColumnIndex("documento")))
                                        .setBodyParameter("nombre", res.getString(res.getColumnIndex("nombre")))
                                        .setBodyParameter("genero", res.getString(res.getColumnIndex("genero")))
                                        .setBodyParameter("fecha_nacimiento", res.getString(res.getColumnIndex("fecha_nacimiento")))
                                        .setBodyParameter("parentesco", res.getString(res.getColumnIndex("parentesco")))
                                        .setBodyParameter("trabaja", res.getString(res.getColumnIndex("trabaja")))
                                        .setBodyParameter("actividad_economica", res.getString(res.getColumnIndex("actividad_economica")))
                                        .setBodyParameter("empleo_ancestral", res.getString(res.getColumnIndex("empleo_ancestral")))
                                        .setBodyParameter("empleo_gobierno", res.getString(res.getColumnIndex("empleo_gobierno")))
                                        .setBodyParameter("programa_empleo", res.getString(res.getColumnIndex("programa_empleo")))
                                        .setBodyParameter("salario", res.getString(res.getColumnIndex("salario")))
                                        .setBodyParameter("tipo_salario", res.getString(res.getColumnIndex("tipo_salario")))
                                        .setBodyParameter("tiempo_consin_empleo", res.getString(res.getColumnIndex("tiempo_consin_empleo")))
                                        .setBodyParameter("labor", res.getString(res.getColumnIndex("labor")))
                                        .setBodyParameter("otro_trabajo", res.getString(res.getColumnIndex("otro_trabajo")))
                                        .setBodyParameter("demora_llegar_trabajo", res.getString(res.getColumnIndex("demora_llegar_trabajo")))
                                        .setBodyParameter("ultimo_nivel_educativo", res.getString(res.getColumnIndex("ultimo_nivel_educativo")))
                                        .setBodyParameter("estudia_actualmente", res.getString(res.getColumnIndex("estudia_actualmente")))
                                        .setBodyParameter("estudio_actual", res.getString(res.getColumnIndex("estudio_actual")))
                                        .setBodyParameter("salud", res.getString(res.getColumnIndex("salud")))
                                        .setBodyParameter("eps", res.getString(res.getColumnIndex("eps")))
                                        .setBodyParameter("ips", res.getString(res.getColumnIndex("ips")))
                                        .setBodyParameter("tiempo_llegar_ips", res.getString(res.getColumnIndex("tiempo_llegar_ips")))
                                        .setBodyParameter("discapacidad", res.getString(res.getColumnIndex("discapacidad")))
                                        .setBodyParameter("pension", res.getString(res.getColumnIndex("pension")))
                                        .setBodyParameter("etnia", res.getString(res.getColumnIndex("etnia")))
                                        .setBodyParameter("vinculado_programa", res.getString(res.getColumnIndex("vinculado_programa")))
                                        .setBodyParameter("fecha_encuesta", res.getString(res.getColumnIndex("fecha_encuesta")))
                                        .setBodyParameter("departamento", res.getString(res.getColumnIndex("departamento")))
                                        .setBodyParameter("municipio", res.getString(res.getColumnIndex("municipio")))
                                        .setBodyParameter("corregimiento_vereda", res.getString(res.getColumnIndex("corregimiento_vereda")))
                                        .setBodyParameter("registrado_unidad_victimas", res.getString(res.getColumnIndex("regitrado_unidad_de_victimas")))
                                        .setBodyParameter("solicitado_servicios_como_victima", res.getString(res.getColumnIndex("solicitado_servicios_como_victima")))
                                        .setBodyParameter("ccjefe", res.getString(res.getColumnIndex("ccjefe")))
                                        .setBodyParameter("encuestador", res.getString(res.getColumnIndex("encuestador")))
                                        .setBodyParameter("miebros_familia", res.getString(res.getColumnIndex("miebros_familia")))
                                        .setBodyParameter("enfermado", res.getString(res.getColumnIndex("enfermado")))
                                        .setBodyParameter("enfermedad", res.getString(res.getColumnIndex("enfermedad")))
                                        .setBodyParameter("quehizo_curarse", res.getString(res.getColumnIndex("quehizo_curarse")))
                                        .setBodyParameter("sabe_leer", res.getString(res.getColumnIndex("sabe_leer")))
                                        .setBodyParameter("porque_noestudia", res.getString(res.getColumnIndex("porque_noestudia")))
                                        .setBodyParameter("alimentacion_escolar", res.getString(res.getColumnIndex("alimentacion_escolar")))
                                        .setBodyParameter("cuidados", res.getString(res.getColumnIndex("cuidados")))
                                        .setBodyParameter("pertenece_org", res.getString(res.getColumnIndex("pertenece_org")))
                                        .setBodyParameter("que_org", res.getString(res.getColumnIndex("que_org")))
                                        .setBodyParameter("representado_org", res.getString(res.getColumnIndex("representado_org")))
                                        .setBodyParameter("estadocivil", res.getString(res.getColumnIndex("estadocivil")))
                                        .setBodyParameter("departamento_origen", res.getString(res.getColumnIndex("departamento_origen")))
                                        .setBodyParameter("municipio_origen", res.getString(res.getColumnIndex("municipio_origen")))
                                        .setBodyParameter("corregimiento_origen", res.getString(res.getColumnIndex("corregimiento_origen")))
                                        .setBodyParameter("orientacionsexual", res.getString(res.getColumnIndex("orientacionsexual")))
                                        .setBodyParameter("citologia", res.getString(res.getColumnIndex("citologia")))
                                        .setBodyParameter("planifica", res.getString(res.getColumnIndex("planifica")))
                                        .setBodyParameter("embarazada", res.getString(res.getColumnIndex("embarazada")))
                                        .setBodyParameter("ultimoparto", res.getString(res.getColumnIndex("ultimoparto")))
                                        .setBodyParameter("hijos", res.getString(res.getColumnIndex("hijos")))
                                        .setBodyParameter("aborto", res.getString(res.getColumnIndex("aborto")))
                                        .setBodyParameter("aborto_conflicto", res.getString(res.getColumnIndex("aborto_conflicto")))
                                        .setBodyParameter("recursos_estudio", res.getString(res.getColumnIndex("recursos_estudio")))
                                        .setBodyParameter("parentesco", res.getString(res.getColumnIndex("parentesco")))
                                        .setBodyParameter("todo", json)
                                        .asJsonObject()
                                        .setCallback(new FutureCallback<JsonObject>() {
                                            // Runs once the request finishes, after the click
                                            // handler has returned; every path through it
                                            // dismisses the progress dialog.
                                            @Override
                                            public void onCompleted(Exception e, JsonObject result) {
                                                // the request failed, there is no response to read
                                                if (e != null || result == null) {
                                                    progressDialog.dismiss();
                                                    mensaje("Sincronización fallida!", "Los datos no se enviaron completos, \nverifique su internet.");
                                                    return;
                                                }
                                                // The reply is read as a JSON object whose res
                                                // member holds a string; any value other than OK, in
                                                // any letter case, is shown to the user as the
                                                // server sent it.
                                                respuesta = result.get("res").getAsString();
                                                // On OK the local row is deleted; the success
                                                // message and the return to the list show only if
                                                // the delete removed rows.
                                                if (respuesta.equalsIgnoreCase("OK")) {
                                                    progressDialog.dismiss();
                                                    // limpiar deletes by the same joined key as the
                                                    // queries, so it removes every local row sharing
                                                    // that key, including rows whose fields were not
                                                    // sent one by one.
                                                    if (limpiar(listaItems.getDocumento())) {
                                                        mensaje("Sincronización exitosa!", listaItems.getNombre() + " fué enviada a la base de datos.");
                                                        // The Intent names its target through the
                                                        // application context but is launched through the
                                                        // adapter's context.
                                                        context.startActivity(new Intent(context.getApplicationContext(), ListaVictimasActivity.class));
                                                    }
                                                } else {
                                                    progressDialog.dismiss();
                                                    mensaje("Mensaje", respuesta);
                                                }
                                            }
                                        });

                                // cantidad grows when the request is queued, not when it
                                // completes; the bar is then set to 100, so it shows full for any
                                // maximum up to 100.
                                cantidad++;
                                progressDialog.setProgress(cantidad);
                                progressDialog.setProgress(100);
                            } else {
                                // The row vanished between the two queries, so the dialog closes
                                // and the record's name is shown.
                                progressDialog.dismiss();
                                mensaje("No se encontró la víctima!", listaItems.getNombre());
                                progressDialog.setProgress(0);
                            }
                            // Closing here does not affect the queued request, whose values were
                            // already copied out of the cursor.
                            res.close();

                        } catch (Exception e) {
                            // Catches errors while building the request, such as a missing column
                            // (getColumnIndex gives -1).
                            progressDialog.dismiss();
                            mensaje("Sincronización fallida!", "Los datos no se enviaron completos, \nverifique su internet.");
                        }
                    }
                } else {
                    // The same alert appears for any card when no connection is reported.
                    mensaje("No hay conexión!", "No hay conexión a internet.");
                }
            }
        });
    }

    /**
     * Shows a modal alert titled titulo with text texto that only its cerrar button closes; each
     * call builds a new dialog, so several calls stack several alerts.
     */
    public void mensaje(String titulo,String texto) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(texto).setCancelable(false)
                .setTitle(titulo)
                .setPositiveButton("cerrar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling closes the alert and returns control to the list.
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        if (alertDialog.isShowing()) {
            alertDialog.dismiss();
        }
        // Showing requires the adapter's context to be able to host a window.
        alertDialog.show();
    }

    @Override
    public int getItemCount() {
        // An empty list yields zero positions, so no card and no upload button is shown.
        return listaVictimas.size();
    }

    /**
     * Deletes every local row whose tipodoc and documento joined equal documento, with the
     * confirmation sound. Returns true only if at least one row was removed.
     */
    public boolean limpiar(String documento) {

        // Each call opens a new helper and database handle for this delete alone.
        BaseDatos conn = new BaseDatos(context);
        SQLiteDatabase db = conn.getReadableDatabase();

        String[] params = {documento};
        String where = "tipodoc||documento=?";
        // delete returns the number of rows removed; zero means no row had the joined key, for
        // example because it was already removed.
        int borrados = db.delete(BaseDatos.Victima.TABLA, where, params);
        if (borrados > 0) {
            try {
                // MediaPlayer.create returns null on failure; the rows are gone all the same.
                MediaPlayer mpitem = MediaPlayer.create(context, R.raw.ok);
                mpitem.start();
            } catch (Exception ei) {
            }
            // The rows are already deleted at this point, so the result is true whether the sound
            // played or not.
            return true;
        } else {
            return false;
        }
    }

}
