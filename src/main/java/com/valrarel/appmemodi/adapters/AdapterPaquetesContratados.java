/*
 * Binds a list of Suscripcion records to list rows, one row per subscription, showing the package
 * name, start and end dates, a status and a label for the subscription type. getView inflates a
 * new row from the layout id given to the constructor and fills it from the item at that position.
 * Tapping a row's cancellation text opens a modal dialog through showAlertDialogGenerico. The list
 * is held by reference, so getCount and getItem read it as it stands.
 */
package com.valrarel.appmemodi.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.valrarel.appmemodi.R;
import com.valrarel.appmemodi.models.Suscripcion;

import java.text.SimpleDateFormat;
import java.util.List;

public class AdapterPaquetesContratados extends BaseAdapter {

    private Context context;
    /**
     * Layout resource id inflated for every row; it must contain the six TextView ids looked up in
     * getView.
     */
    private int layout;
    private List<Suscripcion> suscripcionesPaquetes;

    public AdapterPaquetesContratados(Context context, int layout,
                                      List<Suscripcion> suscripcionesPaquetes) {
        this.context = context;
        this.layout = layout;
        this.suscripcionesPaquetes = suscripcionesPaquetes;
    }

    @Override
    public int getCount() {
        return this.suscripcionesPaquetes.size();
    }

    @Override
    public Object getItem(int posicion) {
        return this.suscripcionesPaquetes.get(posicion);
    }

    @Override
    public long getItemId(int posicion) {
        // The position doubles as the id, so an item's id changes whenever items before it are
        // added or removed.
        return posicion;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is not used, so nothing set on an
        // earlier row carries over, such as the red status colour.
        View v = LayoutInflater.from(this.context).inflate(this.layout, null);
        TextView txtNombre = v.findViewById(R.id.txtNmPaquete);
        TextView txtInicio = v.findViewById(R.id.txtFechaInicioVigencia);
        TextView txtFin = v.findViewById(R.id.txtFechaFinVigencia);
        TextView txtEstatus = v.findViewById(R.id.txtEstatusSuscripcion);
        TextView txtVersion = v.findViewById(R.id.txtVersionSuscripcion);

        TextView txtCancelacion = v.findViewById(R.id.txtCancelacion);

        String nmPaquete = this.suscripcionesPaquetes.get(position).getNmPaquete();
        // The month abbreviation follows the default locale; day 5 of the third month prints as
        // "05", then the locale's short month name, then the four-digit year.
        SimpleDateFormat formatoDelTexto = new SimpleDateFormat("dd MMM yyyy");
        String fInicio = formatoDelTexto.format(this.suscripcionesPaquetes.get(position).getFeInicio());
        String fFin = formatoDelTexto.format(this.suscripcionesPaquetes.get(position).getFeFin());

        // The status is only written when present; the value "NO VIGENTE" is also turned red, and
        // any other value keeps the layout's colour.
        if (this.suscripcionesPaquetes.get(position).getClVigencia() != null) {
            txtEstatus.setText(this.suscripcionesPaquetes.get(position).getClVigencia());

            if (this.suscripcionesPaquetes.get(position).getClVigencia().equals("NO VIGENTE")) {
                txtEstatus.setTextColor(Color.RED);
            }
        }

        txtNombre.setText(nmPaquete);
        txtInicio.setText("Inicio de vigencia: " + fInicio);
        txtFin.setText("Fin de vigencia: " + fFin);


        // Only the codes PBA, MENSUAL and ANUAL set a label; any other code leaves txtVersion with
        // its layout text. A switch on a String needs a non-null value.
        switch (this.suscripcionesPaquetes.get(position).getClTipoSuscripcion()) {
            case "PBA":
                txtVersion.setText("Versión de Prueba");
                break;
            case "MENSUAL":
                txtVersion.setText("Suscripción mensual");
                break;
            case "ANUAL":
                txtVersion.setText("Suscripción Anual");
                break;
        }

        // The listener does not use position, so every row shows the same cancellation
        // instructions.
        txtCancelacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String titulo = "Cancelación de suscripción";
                String mensaje = "Si deseas cancelar tu suscripción a Valrarel ve a Google Play Store, en el menú de Suscripciones. Se respetará hasta el último día de facturación de tu ciclo actual. Si tienes dudas estamos en soporte@support.example";
                showAlertDialogGenerico(titulo, mensaje);
            }
        });


        return v;

    }

    /**
     * Builds a modal dialog with an optional title and message, the dialog_generico view embedded,
     * and one OK button that only dismisses it.
     */
    private void showAlertDialogGenerico(String titulo, String mensaje) {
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

            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });

            final AlertDialog dialog = builder.create();

            // The button can only be fetched once the dialog is shown, so its colour is set in the
            // show listener rather than right after create.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    negativeButton.setTextColor(Color.rgb(121, 134, 203));
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception e) {
            // Any exception while building or showing the dialog is reported as a long toast
            // instead of reaching the click handler.
            Toast.makeText(this.context, "Error" + e.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
