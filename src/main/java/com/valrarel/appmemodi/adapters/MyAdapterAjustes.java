/*
 * Backs a settings list where each row edits how many new cards and reviews per day a user studies
 * for one package, and lets the user reset that package's progress. getView builds each row, fills
 * its two sliders and labels from a PaquetePorUsuario, and wires the save and reset buttons.
 * Either button reads the current user from Realm, then sends a GET request through Volley, with
 * this adapter as both the success and the error listener. Before a request goes out, the adapter
 * records its kind in TipoConsultaServicio and the chosen values in its fields. The callbacks read
 * those fields to pick a message and to update the matching local Realm record.
 */
package com.valrarel.appmemodi.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.valrarel.appmemodi.Common;
import com.valrarel.appmemodi.R;
import com.valrarel.appmemodi.Utilities;
import com.valrarel.appmemodi.models.ConsultaEnFragment;
import com.valrarel.appmemodi.models.PaquetePorUsuario;
import com.valrarel.appmemodi.models.Usuario;
import com.xw.repo.BubbleSeekBar;

import io.realm.Realm;
import io.realm.RealmResults;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each row comes from one element of lstpaquetes. The item id is just the row position.
 */
public class MyAdapterAjustes extends BaseAdapter implements Response.Listener<JSONObject>, Response.ErrorListener {
    private Context context;
    private int layout;
    private List<PaquetePorUsuario> lstpaquetes;
    private RealmResults<PaquetePorUsuario> rrPaquetePorUsuario;
    /**
     * A new dialog is made for each save or reset. The Volley callbacks and the error paths
     * dismiss whichever one was made last.
     */
    private ProgressDialog progressDialog;

    private JsonRequest jrq;
    private RequestQueue rq;

    /**
     * These three fields hold the values from the last save click. onResponse writes them into
     * Realm, so they must be set before the request is sent.
     */
    private float noMesesAcabar = 0;
    private int noTarjetasDia = 0;
    private int noRepasosDia = 90;

    private Common cm = new Common();
    /**
     * Holds "GCP" (save settings) or "RP" (reset progress). It is set just before each request,
     * and both callbacks switch on its latest value.
     */
    private String TipoConsultaServicio;

    public MyAdapterAjustes(Context context, int layout, List<PaquetePorUsuario> paquetes) {
        this.context = context;
        this.layout = layout;
        lstpaquetes = paquetes;
    }

    @Override
    public int getCount() {
        return lstpaquetes.size();
    }

    @Override
    public Object getItem(int position) {
        return lstpaquetes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        // A fresh row is inflated on every call. convertView is not reused, so each listener below
        // belongs only to its own row.
        View fila = LayoutInflater.from(context).inflate(layout, null);

        BubbleSeekBar barraTarjetas               = fila.findViewById(R.id.barrarBusquedaTarjetas);
        BubbleSeekBar barraRepasosDia           = fila.findViewById(R.id.barrarBusquedaRepasosPorDia);

        TextView mensajeEstudio         = fila.findViewById(R.id.lblAEstudiarDescripcion);
        TextView titulo         = fila.findViewById(R.id.lblAcabarEstudiar);
        final TextView lblPaquete         = fila.findViewById(R.id.lblPaquete);
        final TextView lblRepasosDia     = fila.findViewById(R.id.lblPaquetePorDia);

        PaquetePorUsuario ppu = lstpaquetes.get(position);
        titulo.setText(ppu.getNmPaquete());
        // The first note shows the months figure stored in the model. Once the slider moves, the
        // listener replaces it with a value worked out from the progress.
        String buffer = "Nota: recomendamos de 6 a 10 tarjetas diarias. Estudiando " +
                "<b>" + ppu.getNoTarjetasDia() + "</b> " +
                "tarjetas al día, aprenderías todas en <b>" +
                ppu.getNoMesesACabar() + "</b> meses.";
        lblPaquete.setText("Tarjetas nuevas por día: " + ppu.getNoTarjetasDia());
        lblRepasosDia.setText("Repasos por día: " + ppu.getNoRepasosDia());

        // FROM_HTML_MODE_COMPACT needs API 24 (N). Older versions use the one-argument fromHtml so
        // the bold tags still render.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            mensajeEstudio.setText(Html.fromHtml(buffer, Html.FROM_HTML_MODE_COMPACT));
        else
            mensajeEstudio.setText(Html.fromHtml(buffer));

        // Any exception while setting up sliders or listeners is swallowed here. The row is still
        // returned, possibly without its button handlers.
        try {
            // getMin() on the slider is only called from API 26 (O) upward. Stored values outside
            // the slider's range are clamped to the nearest end; for example, with a minimum of 4,
            // a stored 2 shows as 4.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (ppu.getNoTarjetasDia() < barraTarjetas.getMin())
                    barraTarjetas.setProgress(barraTarjetas.getMin());
                else if (ppu.getNoTarjetasDia() > barraTarjetas.getMax())
                    barraTarjetas.setProgress(barraTarjetas.getMax());
                else
                    barraTarjetas.setProgress(ppu.getNoTarjetasDia());

                if (ppu.getNoRepasosDia() < barraRepasosDia.getMin())
                    barraRepasosDia.setProgress(barraRepasosDia.getMin());
                else if (ppu.getNoRepasosDia() > barraRepasosDia.getMax())
                    barraRepasosDia.setProgress(barraRepasosDia.getMax());
                else
                    barraRepasosDia.setProgress(ppu.getNoRepasosDia());
            } else {
                // limites fijos de las barras para versiones anteriores a Android O
                if (ppu.getNoTarjetasDia() < 4)
                    barraTarjetas.setProgress(4);
                else if (ppu.getNoTarjetasDia() > 18)
                    barraTarjetas.setProgress(18);
                else
                    barraTarjetas.setProgress(ppu.getNoTarjetasDia());

                if (ppu.getNoRepasosDia() < 30)
                    barraRepasosDia.setProgress(30);
                else if (ppu.getNoRepasosDia() > 100)
                    barraRepasosDia.setProgress(100);
                else
                    barraRepasosDia.setProgress(ppu.getNoRepasosDia());
            }
            // Moving the card slider only updates the text. Nothing is saved until the accept
            // button is pressed.
            barraTarjetas.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
                @Override
                public void onProgressChanged(int progress, float progressFloat) {
                    // The months figure is 2500 / progress / 30, formatted to at most one decimal.
                    // For example, 10 cards gives 8.333… and shows "8.3", and 6 cards gives
                    // 13.888… and shows "13.9".
                    String buffer = "Nota: recomendamos de 6 a 10 tarjetas diarias. Estudiando " +
                            "<b>" + progress + "</b> " +
                            "tarjetas al día, aprenderías todas en <b>" +
                            new DecimalFormat("##.#").format(2500.0F / progress / 30.0F) + "</b> meses.";
                    lblPaquete.setText("Tarjetas nuevas por día: " + progress);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        mensajeEstudio.setText(Html.fromHtml(buffer, Html.FROM_HTML_MODE_COMPACT));
                    else
                        mensajeEstudio.setText(Html.fromHtml(buffer));
                }

                @Override
                public void getProgressOnFinally(int progress, float progressFloat) {
                }

                @Override
                public void getProgressOnActionUp(int progress, float progressFloat) {
                }
            });

            barraRepasosDia.setOnProgressChangedListener(new BubbleSeekBar.OnProgressChangedListener() {
                @Override
                public void onProgressChanged(int progress, float progressFloat) {
                    lblRepasosDia.setText("Repasos por día: " + progress);
                }

                @Override
                public void getProgressOnFinally(int progress, float progressFloat) {
                }

                @Override
                public void getProgressOnActionUp(int progress, float progressFloat) {
                }
            });

            Button btnAceptar = fila.findViewById(R.id.btnAceptarCampbiosAjustes);
            btnAceptar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The progress dialog is shown before any work starts. Every later path (Realm
                    // error, offline, request error, response) is expected to dismiss it.
                    progressDialog = new ProgressDialog(context, R.style.AppCompatAlertDialogStyle);
                    progressDialog.setMessage("Guardando actualizacion...");
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();

                    // The sliders are looked up again from this row's view, so the values read are
                    // the ones the user left on this row.
                    BubbleSeekBar barraTarjetasFila = fila.findViewById(R.id.barrarBusquedaTarjetas);
                    BubbleSeekBar barraRepasosFila = fila.findViewById(R.id.barrarBusquedaRepasosPorDia);
                    int configuracionPaqId = ppu.getIdConfiguracionPaquete();
                    int idPaquete = ppu.getIdPaquete();

                    // asignamos los parametros antes de guardar los cambios
                    noTarjetasDia = barraTarjetasFila.getProgress();
                    noRepasosDia = barraRepasosFila.getProgress();
                    noMesesAcabar = 2500.0F / noTarjetasDia / 30.0F;

                    // The user name is read inside a transaction and the instance is closed before
                    // the network call. If no Usuario row exists, get(0) throws, and the catch
                    // cancels the transaction, closes Realm and shows the error.
                    Realm realm = Realm.getDefaultInstance();
                    try {
                        // recuperamos el usuario que esta actualmente usando la aplicacion
                        realm.beginTransaction();

                        Usuario u = realm.where(Usuario.class).findAll().get(0);
                        String clUsuario = u.getUsuario();
                        realm.commitTransaction();
                        realm.close();

                        // The request runs asynchronously. Its result is handled in onResponse or
                        // onErrorResponse, which also dismiss the progress dialog.
                        guardarConfiguracionPaquete(configuracionPaqId, noMesesAcabar, noTarjetasDia, clUsuario, idPaquete, noRepasosDia);
                    } catch (Exception ex) {
                        if (realm.isInTransaction()) realm.cancelTransaction();
                        realm.close();
                        progressDialog.dismiss();
                        Toast.makeText(context, "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            });

            Button btnReiniciarProgreso = fila.findViewById(R.id.btnReiniciarProgreso);
            // The reset is not sent directly. It first goes through a confirmation dialog that
            // carries this row's package id and configuration id.
            btnReiniciarProgreso.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int configuracionPaqId = ppu.getIdConfiguracionPaquete();
                    int idPaquete = ppu.getIdPaquete();
                    showAlertDialogReiniciarProgreso("Reiniciar progreso", "¿Seguro que quieres reiniciar tu progreso? Una vez haciendo esto no habra vuelta atras.", idPaquete, configuracionPaqId);
                }
            });
        } catch (Exception ex1) {
            ex1.toString();
        }
        return fila;
    }

    private void cambiarLeyendaSeekBar(int progress, View v, int totalTarjetas) {
        try {
            final View temp = LayoutInflater.from(context).inflate(R.layout.listview_ajustes_paquete, null);
            SeekBar barraBusquedaTarjetas               = temp.findViewById(R.id.barrarBusquedaTarjetas);
            String buffer = "Nota: recomendamos de 6 a 10 tarjetas diarias. Estudiando " +
                                progress + " " +
                                "tarjetas al día, aprenderías todas en " + (Math.round(Math.round(totalTarjetas /progress) / 30)) + " meses.";
            TextView mensajeEstudio         = temp.findViewById(R.id.lblAEstudiarDescripcion);
            mensajeEstudio.setText(buffer);
        }
        catch (Exception ex){
            ex.toString();
        }
    }

    /**
     * The parameters arrive as method arguments, but the success handler later uses the adapter
     * fields of the same names, which the click handler has just set to the same values. When
     * offline, no request is made and the dialog is dismissed at once.
     */
    private void guardarConfiguracionPaquete(int configuracionPaqId, float noMesesAcabar, int noTarjetasDia, String clUsuario, int idPaquete, int noRepasosDia){
        TipoConsultaServicio = "GCP"; // guardar configuracion paquete
        if(Utilities.isOnline(context)) {
            try {
                // Only the user name is URL-encoded. The ids and counts are numbers, and the float
                // months value is appended in Java's default form, for example 8.333333.
                String url = cm.linkConfiguracion + "?accion="+TipoConsultaServicio+"&usuario="+URLEncoder.encode(String.valueOf(clUsuario), "UTF-8")+"&idConfPaq="+configuracionPaqId+"&mesesAcabar="+noMesesAcabar+"&tarjetasDia="+noTarjetasDia+"&idPaquete="+idPaquete+"&noRepasosPorDia="+noRepasosDia;
                // Passing this twice makes the adapter's onResponse and onErrorResponse handle the
                // result.
                jrq = new JsonObjectRequest(Request.Method.GET, url, null, this, this);
                // inicializamos el volley
                rq = Utilities.obtenerColaPeticiones(context);
                rq.add(jrq);
            } catch (Exception error) {
                progressDialog.dismiss();
                Toast.makeText(context, "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        else{
            progressDialog.dismiss();
            Toast.makeText(context, "No se detectó conexión a internet, verifica por favor.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same flow as the save request, but with action "RP" and only the user, configuration id and
     * package id. No local values change when it is sent.
     */
    private void ReiniciarProgresoServicio(int configuracionPaqId, String clUsuario, int idPaquete){
        TipoConsultaServicio = "RP"; // reiniciar progreso
        if(Utilities.isOnline(context)) {
            try {
                String url = cm.linkConfiguracion + "?accion="+TipoConsultaServicio+"&usuario="+URLEncoder.encode(String.valueOf(clUsuario), "UTF-8")+"&idConfPaq="+configuracionPaqId+"&idPaquete="+idPaquete;
                jrq = new JsonObjectRequest(Request.Method.GET, url, null, this, this);
                // inicializamos el volley
                rq = Utilities.obtenerColaPeticiones(context);
                rq.add(jrq);
            } catch (Exception error) {
                progressDialog.dismiss();
                Toast.makeText(context, "Error: " + error.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
        else{
            progressDialog.dismiss();
            Toast.makeText(context, "No se detectó conexión a internet, verifica por favor.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows a plain confirmation with a single Ok button. Touching outside does not close it.
     */
    private void showAlertDialogGuardado(String title, String msg)
    {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (title != null)
                builder.setTitle(title);
            if (msg != null)
                builder.setMessage(msg);
            builder.setView(LayoutInflater.from(context).inflate(R.layout.dialog_generico, null));
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final AlertDialog dialog = builder.create();
            // The button colour can only be set once the dialog is shown, because getButton
            // returns the real button only after that.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogI) {
                    Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setTextColor(Color.rgb(121, 134, 203));
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception ex) {
            String error = ex.toString();
        }
    }

    /**
     * The reset happens only from the positive button. "Cancelar" just closes the dialog, and so
     * nothing is sent.
     */
    private void showAlertDialogReiniciarProgreso(String title, String msg, int idPaq, int idconfiguracionPaq)
    {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            if (title != null)
                builder.setTitle(title);
            if (msg != null)
                builder.setMessage(msg);
            builder.setView(LayoutInflater.from(context).inflate(R.layout.dialog_generico, null));
            builder.setPositiveButton("Si, reiniciar", new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, int which) {
                    // This follows the same order as the save click: show the progress dialog,
                    // read the user from Realm and close it, then send the request. Failures
                    // before sending dismiss the dialog and show a toast.
                    progressDialog = new ProgressDialog(context, R.style.AppCompatAlertDialogStyle);
                    progressDialog.setMessage("Reiniciando progreso para este paquete...");
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();

                    Realm realm = Realm.getDefaultInstance();
                    try {
                        realm.beginTransaction();
                        Usuario u = realm.where(Usuario.class).findAll().get(0);
                        String clusuario = u.getUsuario();
                        realm.commitTransaction();
                        realm.close();
                        ReiniciarProgresoServicio(idconfiguracionPaq, clusuario, idPaq);
                    } catch (Exception ex) {
                        if (realm.isInTransaction()) realm.cancelTransaction();
                        realm.close();
                        progressDialog.dismiss();
                        Toast.makeText(context, "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                    }

                }
            });
            builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogI) {
                    Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setTextColor(Color.BLACK);
                    b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    b.setTextColor(Color.rgb(121, 134, 203));
                }
            });
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception ex) {
            String error = ex.toString();
        }
    }

    // Métodos de respuesta
    @Override
    public void onErrorResponse(VolleyError error) {
        // Called for failed requests of either kind. A save failure gets a specific message, while
        // a reset failure keeps the generic "Error. " prefix before the Volley error text.
        progressDialog.dismiss();
        String mensajeError = "Error. ";
        switch (TipoConsultaServicio){
            case "GCP":
                mensajeError = "Error al guardar la configuración de los paquetes. Intenta de nuevo, por favor ";
                break;
            case "RP":
                break;
        }
        Toast.makeText(context, mensajeError + error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResponse(JSONObject response) {
        // obtenemos el objeto
        JSONArray json = response.optJSONArray("datos");
        Realm realmAjustes = Realm.getDefaultInstance();
        try {
            switch (TipoConsultaServicio){
                case "GCP":
                    // Quotes and brackets are stripped so that a reply of ["0"] or [0] both become
                    // "0", which means the server did not save. Any other content is treated as
                    // success.
                    String statusServicio = json.toString().replace("\"", "").replace("[","").replace("]","");
                    if(statusServicio.equals("0")){
                        Toast.makeText(context, "No se guardo tu configuracion. Intenta de nuevo.", Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                    }
                    else{
                        realmAjustes.beginTransaction();

                        // On success the first array element is expected to be an object with
                        // ID_CONFIGURACION_PAQUETE. That id finds the local record to update.
                        JSONObject jsonObject = json.getJSONObject(0);
                        int idConfiguracionPaquete = jsonObject.optInt("ID_CONFIGURACION_PAQUETE");
                        // buscamos el paquete por usuario de la configuracion
                        // y actualizamos el dato
                        for (int indice = 0; indice < realmAjustes.where(PaquetePorUsuario.class).count(); indice++) {
                            rrPaquetePorUsuario = realmAjustes.where(PaquetePorUsuario.class).findAll();
                            if (rrPaquetePorUsuario.get(indice).getIdConfiguracionPaquete() == idConfiguracionPaquete){
                                PaquetePorUsuario ppus = rrPaquetePorUsuario.get(indice);
                                ppus.setNoMesesACabar(noMesesAcabar);
                                ppus.setNoTarjetasDia(noTarjetasDia);
                                ppus.setNoRepasosDia(noRepasosDia);
                                realmAjustes.copyToRealmOrUpdate(ppus);
                                // Setting the index to the record count ends the loop right after
                                // the first match.
                                indice = (int) realmAjustes.where(PaquetePorUsuario.class).count();
                            }
                        }

                        // All ConsultaEnFragment rows are replaced by a single one built with
                        // true, in the same transaction as the package update.
                        realmAjustes.delete(ConsultaEnFragment.class);
                        realmAjustes.copyToRealm(new ConsultaEnFragment(true));
                        realmAjustes.commitTransaction();
                        progressDialog.dismiss();
                        showAlertDialogGuardado("Valrarel", "Tu configuración se guardó correctamente.");
                    }
                    break;
                // A reset changes no local package values. It only rewrites the ConsultaEnFragment
                // row in the same way as a successful save.
                case "RP":
                    String statusReinicioProgreso = json.toString().replace("\"", "").replace("[","").replace("]","");
                    if(statusReinicioProgreso.equals("0")){
                        Toast.makeText(context, "No se reinició tu progreso, intenta de nuevo por favor.", Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                    }
                    else{
                        realmAjustes.beginTransaction();
                        realmAjustes.delete(ConsultaEnFragment.class);
                        realmAjustes.copyToRealm(new ConsultaEnFragment(true));
                        realmAjustes.commitTransaction();
                        progressDialog.dismiss();
                        showAlertDialogGuardado("Valrarel", "Listo, ahora puedes ir y estudiar nuevamente este paquete.");
                    }
                    break;
            }
            // The Realm instance opened for this response is closed on the normal path. The catch
            // closes it on failure.
            realmAjustes.close();
        }catch (Exception errResquest) {
            // Any exception here, such as a missing field or a Realm error, dismisses the dialog
            // and shows the exception text. A transaction already begun is not cancelled on this
            // path.
            progressDialog.dismiss();
            realmAjustes.close();
            Toast.makeText(context, "Error. "+ errResquest.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
