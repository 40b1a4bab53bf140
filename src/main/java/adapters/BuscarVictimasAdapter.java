/*
 * Displays a list of Victimas records as read-only cards built from the item_buscarvictima layout,
 * one card per list entry. The adapter keeps the caller's list by reference and reads it on every
 * bind and count call, so edits to that list appear only after the caller notifies the adapter.
 */
package adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import model.Victimas;

import org.brivibex.R;

public class BuscarVictimasAdapter extends RecyclerView.Adapter<BuscarVictimasAdapter.ViewHolder> {

    private Context context;
    List<Victimas> listaVictimas;
    ProgressDialog progressDialog;
    Cursor res;
    String respuesta = "";
    int cantidad = 0;
    int cantidadDeDatos = 0;
    Handler handle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            progressDialog.incrementProgressBy(1);
        }
    };
    String json = "";

    /**
     * Holds the views of one card, looked up once when the holder is created so that binding never
     * searches the view tree again; a field is null if the layout has no view with its id.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView nombre;
        public TextView documento;
        public LinearLayout linearVictimas;
        public TextView ccjefe;
        public TextView municipio;
        public TextView json;
        public CardView cardView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            nombre = itemView.findViewById(R.id.tv_nombre);
            documento = itemView.findViewById(R.id.tv_documento);
            linearVictimas = itemView.findViewById(R.id.linearVictimas);
            ccjefe = itemView.findViewById(R.id.tv_ccjefe);
            municipio = itemView.findViewById(R.id.tv_municipio);
            json = itemView.findViewById(R.id.tv_json);
            cardView = itemView.findViewById(R.id.card);
        }
    }

    /**
     * Stores the caller's list itself, not a copy, together with the context.
     */
    public BuscarVictimasAdapter(List<Victimas> listaVictimas, Context context) {
        this.listaVictimas = listaVictimas;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false gives the card the RecyclerView's
        // layout parameters while leaving the attaching to the RecyclerView.
        View view  = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_buscarvictima, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {

        // The position comes from the RecyclerView and indexes listaVictimas directly, so the list
        // must not shrink without the adapter being notified.
        final Victimas listaItems = listaVictimas.get(position);
        // Concatenating with an empty string turns the name into text whatever getNombre returns,
        // and a null name shows as the word null.
        holder.nombre.setText("" + listaItems.getNombre());
        holder.municipio.setText(listaItems.getMunicipio());
        holder.documento.setText(listaItems.getDocumento());
        holder.ccjefe.setText(listaItems.getCcjefe());
        holder.json.setText(listaItems.getJson());
    }

    @Override
    public int getItemCount() {
        // An empty list yields zero positions, so no card is bound.
        return listaVictimas.size();
    }
}
