/*
 * Binds PaquetePorUsuario entries to the home screen's package cards, reusing recycled rows
 * through a ViewHolder kept in each view's tag. For each card, getView chooses a study message
 * depending on whether the package has a last new-cards query date, splits the package name into
 * an optional number and title, and picks a background image by comparing the package code with
 * constants on a Common instance. Because rows are recycled, one branch shrinks the message text
 * and the other restores the saved size. A helper also builds a modal message dialog with a Close
 * button.
 */
package com.valrarel.appmemodi.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.valrarel.appmemodi.Common;
import com.valrarel.appmemodi.R;
import com.valrarel.appmemodi.models.PaquetePorUsuario;

import java.util.List;

public class AdapterTarjetasPantallaPrincipal extends BaseAdapter {

    private final Context context;
    private List<PaquetePorUsuario> paquetes;
    private int layout;

    public AdapterTarjetasPantallaPrincipal(Context context, int layout, List<PaquetePorUsuario> paquetes) {
        this.context = context;
        this.layout = layout;
        this.paquetes = paquetes;
    }

    @Override
    public int getCount() {
        return paquetes.size();
    }

    @Override
    public Object getItem(int position) {
        return paquetes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        // A new Common is created on each call only to read the package code constants compared
        // below.
        Common cm = new Common();

        // Views are looked up once per inflated row and cached in the holder; recycled rows get
        // the holder back from the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(this.context).inflate(this.layout, null);
            holder = new ViewHolder();
            holder.txtNumPaquete = convertView.findViewById(R.id.txtNumPaquete);
            holder.txtNombrePaquete = convertView.findViewById(R.id.txtNombrePaquete);
            holder.txtTarjetasPendientes = convertView.findViewById(R.id.txtMensajeTarjetasPendientes);
            holder.llPaquete = convertView.findViewById(R.id.llPaquete);
            // The layout's original text size, in pixels, is captured once so the else branch can
            // restore it on a row that was shrunk for the welcome message.
            holder.tamanoTextoPendientes = holder.txtTarjetasPendientes.getTextSize();
            convertView.setTag(holder);
        } else {
            // view already defined, retrieve view holder
            holder = (ViewHolder) convertView.getTag();
        }

        PaquetePorUsuario paquete = paquetes.get(position);
        String mensaje = "";

        // A null last-query date marks a package that has not been set up, so a setup hint is
        // shown instead of card counts.
        if(paquete.getFeUltimaConsultaTarjetasNuevas() == null) {
            mensaje = "¡Bienvenido!, Para estudiar, primero ve a \"preferencias de estudio\" para configurar cuántas tarjetas nuevas quieres ver por día";

            // Converts 7 dp to pixels with rounding: at density 2.0, 7 × 2.0 + 0.5 = 14.5, which
            // truncates to 14 px.
            final float scale = context.getResources().getDisplayMetrics().density;
            int pixels = (int) (7 * scale + 0.5f);
            holder.txtTarjetasPendientes.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
        } else {
            holder.txtTarjetasPendientes.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.tamanoTextoPendientes);
            // With 10 new and 25 seen cards the text ends "hoy tienes 10 tarjetas nuevas, y 25
            // repasos."
            mensaje = "Comienza a estudiar, hoy tienes "+paquete.getNoTarjetasNuevas()+" tarjetas nuevas, y "+paquete.getNoTarjetasVistas()+" repasos.";
        }

        // "3:Nombre" gives number "3" and name "Nombre". A name without ':' goes whole into
        // txtNombrePaquete, with no number. split drops trailing empty strings, so "3:" yields only "3", shown as
        // the name. With two or more colons, neither field is set here.
        String[] contenidoDelPaquete = paquete.getNmPaquete().split(":");

        if(contenidoDelPaquete.length == 1){
            holder.txtNumPaquete.setText("");
            holder.txtNombrePaquete.setText(contenidoDelPaquete[0]);
        }
        if(contenidoDelPaquete.length == 2){
            holder.txtNumPaquete.setText(contenidoDelPaquete[0]);
            holder.txtNombrePaquete.setText(contenidoDelPaquete[1]);
        }

        // The package code must be non-null for equals; a code matching none of the five constants
        // gets the same image as clPaqueteEnarm.
        if(paquete.getClPaquete().equals(cm.clPaqueteTodaMed))
            holder.llPaquete.setBackgroundResource(R.mipmap.toda_med);
        else if(paquete.getClPaquete().equals(cm.clPaqueteEnarm))
            holder.llPaquete.setBackgroundResource(R.mipmap.gpc);
        else if(paquete.getClPaquete().equals(cm.clPaqueteCto))
            holder.llPaquete.setBackgroundResource(R.mipmap.cto);
        else if(paquete.getClPaquete().equals(cm.clPaqueteGuyton))
            holder.llPaquete.setBackgroundResource(R.mipmap.paquetegaus);
        else if(paquete.getClPaquete().equals(cm.clPaqueteMIA))
            holder.llPaquete.setBackgroundResource(R.mipmap.mia);
        else
            holder.llPaquete.setBackgroundResource(R.mipmap.gpc);

        // The message is set after its size, so the text always matches the branch taken above.
        holder.txtTarjetasPendientes.setText(mensaje);

        return convertView;
    }

    /**
     * Same dialog shape as elsewhere: optional title and message, dialog_generico view embedded,
     * and a Close button that only dismisses it, coloured black once shown.
     */
    private void showAlertDialogMensajeBloqueo(String titulo, String mensaje) {
        try {

            AlertDialog.Builder builder = new AlertDialog.Builder(context);

            if (titulo != null) {
                builder.setTitle(titulo);
            }
            if (mensaje != null) {
                builder.setMessage(mensaje);
            }

            //Embedding View in an AlertDialog
            builder.setView(LayoutInflater.from(context).inflate(R.layout.dialog_generico, null));

            builder.setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            final AlertDialog dialog = builder.create();

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    negativeButton.setTextColor(Color.BLACK);
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception e) {
            // Failures while building or showing the dialog appear as a long toast rather than
            // being thrown.
            Toast.makeText(context, "Error" + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Per-row cache of the card's views and the pending-message text size the layout started with,
     * stored in the row's tag.
     */
    static class ViewHolder {
        private TextView txtNumPaquete;
        private TextView txtNombrePaquete;
        private TextView txtTarjetasPendientes;
        private LinearLayout llPaquete;
        private float tamanoTextoPendientes;
    }
}
