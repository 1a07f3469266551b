/*
 * Settings screen that edits the stored day-start time and notification switch, offers a resend of
 * the registration mail, opens the subscription screen, and refreshes the subscription and package
 * catalogs kept in Realm. On view creation it reads the local ConfiguracionApp and Usuario rows,
 * then starts a chain: the subscription catalog reply replaces CatalogoSuscripciones and opens a
 * billing connection that prices those ids, followed by a package catalog request whose reply
 * replaces CatalogoPaquetes. Saving sends an update request and, once the server accepts it,
 * fetches the configuration back and replaces the local copy. Every Volley request passes this
 * fragment as both listeners, so onResponse and onErrorResponse choose their branch from
 * TipoConsultaServicio, which each request method sets at its start. The shared progressDialog is
 * opened by the method that starts a flow and dismissed by the callback that ends it.
 */
package com.valrarel.appmemodi;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.valrarel.appmemodi.models.CatalogoPaquetes;
import com.valrarel.appmemodi.models.CatalogoSuscripciones;
import com.valrarel.appmemodi.models.ConfiguracionApp;
import com.valrarel.appmemodi.models.Usuario;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements both Volley listener interfaces itself, so one pair of callbacks serves every request
 * this screen sends; the branch taken depends only on the tag in TipoConsultaServicio at the
 * moment the reply arrives.
 */
public class Ajustes_Fragment extends Fragment implements Response.Listener<JSONObject>, Response.ErrorListener {

    /**
     * Shows the day-start time as "HH:mm"; the save button appends ":00" before sending it.
     */
    private TextView et_Hora;
    private LinearLayout llTiempo;
    private LinearLayout llHrInicioDia;
    private LinearLayout llReenviarCorreo;
    private LinearLayout llSuscripcion;
    private Button btnGuardar;
    private Switch switchNotificacion;
    private ListView listView;
    private TimePicker tp;
    Common cm = new Common();
    JsonRequest jrq;
    RequestQueue rq;
    /**
     * Replaced by each flow that opens a dialog; callbacks dismiss whichever instance was assigned
     * last.
     */
    private ProgressDialog progressDialog;
    /**
     * "HH:mm" after ConsultarConfigAppRealm finds a configuration, null when none is stored; the
     * time picker writes back the chosen value in the same form.
     */
    private String hrInicioDia;
    /**
     * Tag of the most recently started request ("ACA", "OCA", "OCS", "OCATP", "RCR" or
     * cm.TipoRCReenviarMail); onResponse and onErrorResponse switch on it.
     */
    private String TipoConsultaServicio = "";
    private boolean clEstatusNotificacion = false;
    /**
     * Reassigned by every Realm block in this class and closed at the end of that block, so it
     * only ever refers to the latest instance opened.
     */
    private Realm realm;
    /**
     * Filled by ConsultarConfigAppRealm; the save button checks its size and reads the id of its
     * first row.
     */
    private RealmResults<ConfiguracionApp> rrConfiguracionApp;
    private RealmResults<Usuario> rrUsuario;
    private List<ConfiguracionApp> lstConfiguracionApp;
    private TextView lblDiaDescripcion;
    /**
     * Name of the first stored Usuario, or null when there is none; it becomes the primary key of
     * the configuration saved from an "OCA" reply.
     */
    private String clUsuario;
    /**
     * Built fresh each time ConsultarComprasIntegradas runs and ended once the SKU details reply
     * arrives.
     */
    private BillingClient billingClient;
    /**
     * Kept so the "RCR" success dialog can name the address the mail went to.
     */
    private String correoRecuperacion = "";
    /**
     * Sent as the password by ConsultarUsuarioServicio; nothing in this class assigns it after the
     * empty initial value.
     */
    private String pass = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_ajustes_, container, false);

        llTiempo = v.findViewById(R.id.llTiempo);
        llHrInicioDia = v.findViewById(R.id.llHrInicioDia);
        llReenviarCorreo = v.findViewById(R.id.llReenviarCorreo);

        et_Hora = v.findViewById(R.id.etHora);

        btnGuardar = v.findViewById(R.id.btnGuardarAjustes);
        switchNotificacion = v.findViewById(R.id.switchNotificacion);

        // Must run before the two lines below, because it is what fills hrInicioDia and
        // clEstatusNotificacion from Realm.
        ConsultarConfigAppRealm();

        // When no configuration exists hrInicioDia is still null, and TextView shows null as empty
        // text.
        et_Hora.setText(hrInicioDia);

        switchNotificacion.setChecked(clEstatusNotificacion);

        et_Hora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Calendar mcurrentTime = Calendar.getInstance();

                // hrInicioDia is in "HH:mm" form when a configuration exists (ConsultarConfigAppRealm
                // leaves it that way); without one the picker starts at the current time.
                String[] horaArray = (hrInicioDia != null ? hrInicioDia : new SimpleDateFormat("HH:mm").format(mcurrentTime.getTime())).split(":");
                // For "07:05" the picker opens at hour 7, minute 5.
                int horaInicial = Integer.parseInt(horaArray[0]);
                int minutoInicial = Integer.parseInt(horaArray[1]);

                // The final true selects 24-hour mode, which matches the 0–23 hours the listener
                // formats.
                TimePickerDialog mTimePicker = new TimePickerDialog(getContext(), android.R.style.Theme_Holo_Light_Dialog,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hora, int minuto) {

                                try {
                                    // Pads to two characters and turns the padding space into a
                                    // zero: hour 7 becomes " 7" and then "07", minute 5 becomes
                                    // "05", so the field shows "07:05".
                                    String horaInicioFormateada = String.format("%1$2s", String.valueOf(hora)).replace(' ', '0');
                                    String minutoInicioFormateado = String.format("%1$2s", String.valueOf(minuto)).replace(' ', '0');
                                    hrInicioDia = horaInicioFormateada + ":" + minutoInicioFormateado;

                                    et_Hora.setText(hrInicioDia);

                                }catch (Exception ex){
                                    Toast.makeText(getContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                                }

                            }
                        }, horaInicial, minutoInicial, true);//Yes 24 hour time
                mTimePicker.show();
            }
        });

        // Starts the save chain: "ACA" update, then on success an "OCA" read that refreshes Realm
        // and shows the confirmation dialog.
        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Without a stored configuration there is no id to update.
                if (rrConfiguracionApp.size() == 0) {
                    Toast.makeText(getContext(), "No existe configuracion guardada ", Toast.LENGTH_LONG).show();
                    return;
                }

                progressDialog = new ProgressDialog(getContext(), R.style.AppCompatAlertDialogStyle);
                progressDialog.setMessage("Guardando ajustes generales...");
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();

                // "07:05" becomes "07:05:00", the three-part form that ConsultarConfigAppRealm
                // later splits back to hours and minutes.
                String hrInicioDiaNuevo = et_Hora.getText().toString() + ":00";
                boolean clEstatusNotify = switchNotificacion.isChecked();

                //Aqui se guarda la hora de inicio en el servidor
                int nuevoIdConfigApp = rrConfiguracionApp.get(0).getIdConfiguracion();
                ActualizarConfigAppServer(nuevoIdConfigApp, hrInicioDiaNuevo,clEstatusNotify);
            }
        });

        // Reads the user inside a transaction and closes the instance right after; only the name
        // and status are copied out into locals and fields.
        realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        int estatusUsuario = 0;
        rrUsuario = realm.where(Usuario.class).findAll();
        // With no stored user clUsuario stays null and estatusUsuario stays 0, so the resend row
        // below is hidden.
        if(rrUsuario.size()>0){
            clUsuario = rrUsuario.get(0).getUsuario();
            estatusUsuario = rrUsuario.get(0).getEstatus();
        }

        realm.commitTransaction();
        realm.close();

        // Only a status of exactly 1 shows the resend-mail row at its natural height.
        if(estatusUsuario == 1){
            final ViewGroup.LayoutParams params = llReenviarCorreo.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            llReenviarCorreo.setLayoutParams(params);
        }else{
            final ViewGroup.LayoutParams params = llReenviarCorreo.getLayoutParams();
            // Height 0 together with INVISIBLE collapses the row so it takes no space in the
            // layout, and disabling it stops it from reacting.
            params.height = 0;
            llReenviarCorreo.setLayoutParams(params);
            llReenviarCorreo.setVisibility(View.INVISIBLE);
            llReenviarCorreo.setEnabled(false);
        }

        llReenviarCorreo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes the first stored user; the row is only shown when such a user exists with
                // status 1.
                reenviarCorreoRegistro(rrUsuario.get(0));
            }
        });

        llSuscripcion = v.findViewById(R.id.llSubcripcion);
        llSuscripcion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Utilities.isOnline(getContext())){
                    Intent intent = new Intent(getContext(), SuscripcionActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    // Started through the host activity with request code 2, so the result is
                    // delivered to the activity's onActivityResult rather than to this fragment.
                    getActivity().startActivityForResult(intent, 2);
                }else{
                    Toast.makeText(getContext(), "Para ver este apartado necesitas conexión a internet y parece que no la tienes, verifica por favor.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Runs on every view creation, so the catalogs are refreshed each time the settings screen
        // is shown while online.
        ConsultarCatalogoSuscripcionesServer();

        return v;
    }

    /**
     * Loads the first stored configuration and trims its start time to hours and minutes:
     * "07:05:00" splits into ["07","05","00"] and becomes "07:05". With no rows a toast is shown
     * and both fields keep their previous values.
     */
    private void ConsultarConfigAppRealm(){
        realm = Realm.getDefaultInstance();

        try {
            realm.beginTransaction();
            rrConfiguracionApp = realm.where(ConfiguracionApp.class).findAll();

            if(rrConfiguracionApp.size() > 0){
                hrInicioDia = rrConfiguracionApp.get(0).getHoraIniciaDía();
                clEstatusNotificacion = rrConfiguracionApp.get(0).isClEstatusNotificaciones();

                // A stored value without a colon still gives a one-element array, so the else
                // branch below is reached only if split returns an empty array.
                String[] horaArray = hrInicioDia.split(":");
                if(horaArray.length > 0){
                    //[0] --------> Hora
                    //[1] --------> Minutos
                    //[2] --------> Segundos
                    hrInicioDia =  horaArray[0] + ":" + horaArray[1];
                }else{
                    Toast.makeText(getContext(), "No hay hora de inicio de hora configurada ", Toast.LENGTH_LONG).show();
                }
            }else{
                Toast.makeText(getContext(), "No existe configuracion guardada ", Toast.LENGTH_LONG).show();
            }

            realm.commitTransaction();
            realm.close();
        }catch(Exception ex){
            // The transaction opened above is committed before closing, so the instance is not
            // closed with a write still open.
            realm.commitTransaction();
            realm.close();
            Toast.makeText(getContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sends the edited time and switch as query parameters tagged "ACA"; the switch goes as 1 or
     * 0. For id 3, "07:05:00" and true the query is
     * "?accion=ACA&idConfigApp=3&inicioDHora=07:05:00&estatusNotificacion=1". The reply is handled
     * by the "ACA" branch of onResponse.
     */
    private void ActualizarConfigAppServer(int nuevoIdConfigApp, String nuevoHrInicioDia, boolean nuevoClEstatusNotificacion ){
        TipoConsultaServicio = "ACA";

        if(Utilities.isOnline(getContext())){

            try {
                String urlServicio = cm.linkConfiguracion + "?" +
                        "accion=" + TipoConsultaServicio +
                        "&idConfigApp=" + nuevoIdConfigApp +
                        "&inicioDHora=" + nuevoHrInicioDia +
                        "&estatusNotificacion=" + (nuevoClEstatusNotificacion ? 1 : 0);

                jrq = new JsonObjectRequest(Request.Method.GET, urlServicio, null, this, this);

                // Every request goes through the app's one shared queue.
                rq = Utilities.obtenerColaPeticiones(getContext());
                rq.add(jrq);

            }catch(Exception ex){
                Toast.makeText(getContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }

        }else{
            // Closes the dialog the save button opened, since no reply will arrive to close it.
            progressDialog.dismiss();
            Toast.makeText(getContext(), "No se detectó conexión a internet, verifica por favor.", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Asks the server for the user's configuration with the tag "OCA"; it is only called after an
     * "ACA" reply with CL_MENSAJE "1000", while the save dialog is still open.
     */
    private void ConsultarCongifAppServer(){
        TipoConsultaServicio = "OCA";

        if(Utilities.isOnline(getContext())){

            try {
                String urlServicio = cm.linkConfiguracion + "?" +
                        "usuario=" + codificarParametro(clUsuario) +
                        "&accion=" + TipoConsultaServicio;

                jrq = new JsonObjectRequest(Request.Method.GET, urlServicio, null, this, this);

                rq = Utilities.obtenerColaPeticiones(getContext());
                rq.add(jrq);

            }catch(Exception ex){
                progressDialog.dismiss();
                Toast.makeText(getContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }

        }else{
            progressDialog.dismiss();
            Toast.makeText(getContext(), "No se detectó conexión a internet, verifica por favor.", Toast.LENGTH_LONG).show();
        }

    }

    // Escapa un valor para usarlo como parámetro en la URL
    private String codificarParametro(String valor) throws UnsupportedEncodingException {
        // String.valueOf turns a null argument into the text "null" before encoding, and form
        // encoding turns spaces into "+".
        return URLEncoder.encode(String.valueOf(valor), "UTF-8");
    }

    /**
     * Shows a modal dialog with an Ok button; a null title or message is simply not set, and any
     * exception while building or showing it is caught and dropped.
     */
    private void showAlertDialogGuardado(String title, String message) {

        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

            if(title != null) builder.setTitle(title);
            if(message != null) builder.setMessage(message);

            builder.setView(LayoutInflater.from(getContext()).inflate(R.layout.dialog_generico, null));

            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            final AlertDialog dialog = builder.create();

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    // The dialog's buttons exist only once it is shown, so the positive button's
                    // color is set from the show listener rather than after create().
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.rgb(121, 134, 203));
                }
            });

            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

        }catch (Exception ex){
            String ex2 = ex.toString();
        }
    }

    /**
     * Opens its own progress dialog, remembers the user's address for the success message and
     * requests the mail send with user, type, environment and address as parameters.
     */
    private void reenviarCorreoRegistro(Usuario usuario){

        progressDialog = new ProgressDialog(getContext(), R.style.AppCompatAlertDialogStyle);
        progressDialog.setMessage("Reenviando correo...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        // The tag comes from cm, so the reply is handled by whichever onResponse branch matches
        // that value.
        TipoConsultaServicio = cm.TipoRCReenviarMail;
        if(Utilities.isOnline(getContext())){

            try {
                correoRecuperacion = usuario.getCorreo();
                String url = cm.linkEnviarCorreo + "?user="+ codificarParametro(usuario.getUsuario()) +"&tipo="+ TipoConsultaServicio +"&ambiente=" + cm.Ambiente + "&correo=" + codificarParametro(usuario.getCorreo());

                jrq = new JsonObjectRequest(Request.Method.GET, url, null, this, this);

                rq = Utilities.obtenerColaPeticiones(getContext());
                rq.add(jrq);
            }catch(Exception ex){
                progressDialog.dismiss();
                Toast.makeText(getContext(), "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
            }

        }else{
            progressDialog.dismiss();
            Toast.makeText(getContext(), "No se detectó conexión a internet, verifica por favor.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Queries the login service with action "CU" and the stored user and pass, tagging the reply
     * "RCR"; it opens no progress dialog, so the "RCR" branch dismisses whichever one is current.
     */
    private void ConsultarUsuarioServicio() {

        TipoConsultaServicio = "RCR";
        try {
            String url = cm.linkLogin + "?user="+codificarParametro(this.clUsuario)+"&accion=CU&pwd="+codificarParametro(this.pass);

            jrq = new JsonObjectRequest(Request.Method.GET,url,null,this,this);

            rq = Utilities.obtenerColaPeticiones(getContext());
            rq.add(jrq);
        }catch (Exception ex){
            Toast.makeText(getContext(), "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Called from the "OCS" reply once the subscription catalog is stored; it reads the stored
     * subscription ids and asks the Play billing service for their prices.
     */
    private void ConsultarComprasIntegradas() {

        try {

            // Purchase updates are received by an empty listener, so this client is used only to
            // read SKU details.
            billingClient = BillingClient.newBuilder(getContext())
                    .enablePendingPurchases()
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

                        }
                    })
                    .build();

            // Connection is asynchronous; only an OK setup result continues the chain, and other
            // results or a disconnect do nothing further here.
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        // The BillingClient is ready. You can query purchases here.

                        List<String> skuList = new ArrayList<>();

                        // The ids come from the CatalogoSuscripciones rows the "OCS" reply has
                        // just written.
                        realm = Realm.getDefaultInstance();
                        realm.beginTransaction();

                        RealmResults<CatalogoSuscripciones> rrCatalogoSuscripciones = realm.where(CatalogoSuscripciones.class).findAll();
                        realm.commitTransaction();

                        for (int i = 0; i < rrCatalogoSuscripciones.size(); i++) {
                            skuList.add(rrCatalogoSuscripciones.get(i).getIdSuscripcion());
                        }

                        realm.close();

                        // With no ids there is nothing to price, so the chain stops here and the
                        // package catalog is not requested.
                        if(skuList.size() > 0){

                            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                            // Each returned SKU is matched to its stored catalog row by id and
                            // gets the store's formatted price string written back in its own
                            // transaction.
                            billingClient.querySkuDetailsAsync(params.build(),
                                    new SkuDetailsResponseListener() {
                                        @Override
                                        public void onSkuDetailsResponse(BillingResult billingResult,
                                                                         List<SkuDetails> skuDetailsList) {
                                            if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK && skuDetailsList != null) {

                                                for (int i = 0; i < skuDetailsList.size(); i++){
                                                    String idSuscripcion = skuDetailsList.get(i).getSku();
                                                    String precioSuscripcion = skuDetailsList.get(i).getPrice();
                                                    String promocionSuscripcion = skuDetailsList.get(i).getFreeTrialPeriod();

                                                    realm = Realm.getDefaultInstance();
                                                    realm.beginTransaction();

                                                    RealmResults<CatalogoSuscripciones> rrCatalogoSuscripion = realm.where(CatalogoSuscripciones.class).findAll();
                                                    CatalogoSuscripciones nuevoCatalogoSuscripciones = null;

                                                    // Setting j to the size ends the loop after the
                                                    // first matching row.
                                                    for(int j=0; j<rrCatalogoSuscripion.size(); j++){
                                                        if(rrCatalogoSuscripion.get(j).getIdSuscripcion().equals(idSuscripcion)){
                                                            nuevoCatalogoSuscripciones = rrCatalogoSuscripion.get(j);
                                                            j = rrCatalogoSuscripion.size();
                                                        }
                                                    }

                                                    if(nuevoCatalogoSuscripciones != null){
                                                        nuevoCatalogoSuscripciones.setMnPrecio(precioSuscripcion);
                                                    }

                                                    realm.copyToRealmOrUpdate(nuevoCatalogoSuscripciones);
                                                    realm.commitTransaction();
                                                    realm.close();
                                                }
                                            }
                                            // The connection is ended after the details reply,
                                            // whatever its result.
                                            billingClient.endConnection();
                                        }
                                    });

                            // Runs as soon as the price query is started, not when it completes,
                            // so the package catalog reply and the price updates can finish in
                            // either order.
                            ConsultarCatalogoPaquetesServer();

                        }else{
                            progressDialog.dismiss();
                            Toast.makeText(getContext(), "No existen suscripciones en el servidor.", Toast.LENGTH_LONG).show();
                        }

                    }
                }
                @Override
                public void onBillingServiceDisconnected() {
                }
            });
        }catch(Exception ex){
            // Ends the client, closes the dialog and reports the exception text.
            billingClient.endConnection();
            progressDialog.dismiss();
            Toast.makeText(getContext(), "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * First request of the catalog chain, tagged "OCS"; the progress dialog is opened only when
     * online, so the offline branch just shows a toast.
     */
    private void ConsultarCatalogoSuscripcionesServer(){
        TipoConsultaServicio = "OCS";

        if(Utilities.isOnline(getContext())){

            progressDialog = new ProgressDialog(getContext(), R.style.AppCompatAlertDialogStyle);
            progressDialog.setMessage("Consultando Información...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            try {
                // Produces "?&accion=OCS"; the empty parameter before accion comes from the
                // leading ampersand.
                String urlServicio = cm.linkTarjetas + "?" +
                        "&accion=" + TipoConsultaServicio;

                jrq = new JsonObjectRequest(Request.Method.GET, urlServicio, null, this, this);

                rq = Utilities.obtenerColaPeticiones(getContext());
                rq.add(jrq);

            }catch(Exception ex){
                progressDialog.dismiss();
                Toast.makeText(getContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }

        }else{
            Toast.makeText(getContext(), "No se detectó conexión a internet, verifica por favor.", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Last request of the catalog chain, tagged "OCATP"; it reuses the progress dialog opened by
     * ConsultarCatalogoSuscripcionesServer.
     */
    private void ConsultarCatalogoPaquetesServer(){
        TipoConsultaServicio = "OCATP";

        if(Utilities.isOnline(getContext())){

            try {
                String urlServicio = cm.linkTarjetas + "?" +
                        "&accion=" + TipoConsultaServicio;

                jrq = new JsonObjectRequest(Request.Method.GET, urlServicio, null, this, this);

                rq = Utilities.obtenerColaPeticiones(getContext());
                rq.add(jrq);

            }catch(Exception ex){
                progressDialog.dismiss();
                Toast.makeText(getContext(), "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }

        }else{
            progressDialog.dismiss();
            Toast.makeText(getContext(), "No se detectó conexión a internet, verifica por favor.", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Any network or server error closes the progress dialog and shows a message chosen by the
     * current tag, followed by the error's text; tags without a case keep the generic "Error. ".
     */
    @Override
    public void onErrorResponse(VolleyError error) {

        progressDialog.dismiss();
        String mensajeError = "Error. ";
        switch (TipoConsultaServicio){

            case "OCA": //OBTENER CONFIGURACION
                mensajeError = "Error al consutar la configuración";

                break;
            case "ACA": //ACTUALIZAR CONFIGURACION
                mensajeError = "Error al guardar la configuración.";

                break;
            case "OCS":
                mensajeError = "Error al consultar el catálogo de suscripciones.";
                break;
            case "OCATP": //OBTENER CATALOGO DE PAQUETES EN EL SERVIDOR
                mensajeError = "Error al consultar el catálogo de paquetes";
                break;
        }

        Toast.makeText(getContext(), mensajeError + error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onResponse(JSONObject response) {

        // Every reply is read from its "datos" array; optJSONArray gives null when the key is
        // missing or not an array, and the later toString call then throws into the outer catch.
        JSONArray json = response.optJSONArray("datos");

        try {

            switch (TipoConsultaServicio){
                case "OCATP": //OBTENER CATALOGO DE PAQUETES EN EL SERVIDOR

                    // Strips quotes and brackets to detect a reply that holds only 0: both ["0"]
                    // and [0] become "0". A list of package objects never reduces to that.
                    if (json.toString().replace("\"", "").replace("[", "").replace("]", "").equals("0")) {
                        progressDialog.dismiss();
                        Toast.makeText(getContext(), "No existen suscripciones. ", Toast.LENGTH_LONG).show();
                    } else {

                        // The table is cleared only when the reply has rows, then refilled one row
                        // per transaction, so the local catalog is a full replacement of the
                        // server list.
                        int tamanioLista = json.length();
                        if (tamanioLista > 0) {
                            realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            realm.delete(CatalogoPaquetes.class);
                            realm.commitTransaction();
                            realm.close();
                        }

                        for (int k = 0; k < json.length(); k++) {
                            CatalogoPaquetes nuevoCatalogoPaquetes;
                            JSONObject jsonObject = json.getJSONObject(k);

                            // ID_PAQUETE is the primary key; a missing value becomes 0 through
                            // optInt.
                            nuevoCatalogoPaquetes = new CatalogoPaquetes(
                                    jsonObject.optInt("ID_PAQUETE") //Primary Key
                            );

                            nuevoCatalogoPaquetes.setNmPaquete(jsonObject.optString("NM_PAQUETE"));
                            nuevoCatalogoPaquetes.setDsPaquete(jsonObject.optString("DS_PAQUETE"));
                            nuevoCatalogoPaquetes.setDsVistaGralPaquete(jsonObject.optString("DS_VISTA_GRAL_PAQUETE"));
                            nuevoCatalogoPaquetes.setNoMinMeses(jsonObject.optInt("NO_MIN_MESES"));
                            nuevoCatalogoPaquetes.setNoMaximoMeses(jsonObject.optInt("NO_MAX_MESES"));
                            // Only the value 1 marks the default package; any other number, or a
                            // missing field, gives false.
                            nuevoCatalogoPaquetes.setPaqueteDefault(jsonObject.optInt("PAQUETE_DEFAULT") == 1);
                            nuevoCatalogoPaquetes.setNoDiasPrueba(jsonObject.optInt("NO_DIAS_PRUEBA"));

                            realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            // Since the table was just cleared, a clash is only possible when the
                            // reply repeats an ID_PAQUETE; copyToRealm then throws on the
                            // duplicate key and the outer catch stops the loop, keeping the rows
                            // already written.
                            realm.copyToRealm(nuevoCatalogoPaquetes);
                            realm.commitTransaction();
                            realm.close();
                        }
                    }
                    progressDialog.dismiss();

                break;

                case "OCS":

                    // Same "0" check as the package branch: a reply holding only 0 leaves the
                    // stored subscription catalog untouched.
                    if (json.toString().replace("\"", "").replace("[", "").replace("]", "").equals("0")) {
                        progressDialog.dismiss();
                        Toast.makeText(getContext(), "No existen suscripciones. ", Toast.LENGTH_LONG).show();
                    } else {

                        int tamanioLista = json.length();
                        if (tamanioLista > 0) {
                            realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            realm.delete(CatalogoSuscripciones.class);
                            realm.commitTransaction();
                            realm.close();
                        }

                        for (int k = 0; k < json.length(); k++) {
                            CatalogoSuscripciones nuevaCatalogoSuscripcion;
                            JSONObject jsonObject = json.getJSONObject(k);

                            // ID_C_SUSCRIPCION is the primary key and is also the SKU id later
                            // sent to the billing service.
                            nuevaCatalogoSuscripcion = new CatalogoSuscripciones(
                                    jsonObject.optString("ID_C_SUSCRIPCION") //Primary Key
                            );

                            nuevaCatalogoSuscripcion.setClPeriodoFacturacion(jsonObject.optString("CL_PERIODO_FACTURACION"));
                            nuevaCatalogoSuscripcion.setDsDescripcion(jsonObject.optString("DS_DESCRIPCION"));
                            nuevaCatalogoSuscripcion.setNmTitulo(jsonObject.optString("NM_TITULO"));
                            nuevaCatalogoSuscripcion.setIdPaquete(jsonObject.optInt("ID_PAQUETE"));
                            nuevaCatalogoSuscripcion.setNoDiasProrroga(jsonObject.optInt("NO_DIAS_PRORROGA"));
                            // A row without a discount gets 0.
                            nuevaCatalogoSuscripcion.setNoPorgentajeDescuento((float) jsonObject.optDouble("NO_PORCENTAJE_DESCUENTO", 0));

                            realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            realm.copyToRealm(nuevaCatalogoSuscripcion);
                            realm.commitTransaction();
                            realm.close();
                        }

                        // Continues the catalog chain; the progress dialog stays open until the
                        // package reply or a failure closes it.
                        ConsultarComprasIntegradas();

                    }

                break;

                case "RCR":

                    // A reply that reduces to "1001" gets the confirmation dialog with the stored
                    // address; any other reply just closes the progress dialog.
                    if (json.toString().replace("\"", "").replace("[", "").replace("]", "").equals("1001")) {

                        progressDialog.dismiss();
                        showAlertDialogGuardado("Valrarel", "Listo, se ha enviado un correo a " + this.correoRecuperacion + ". Ve y activa tu cuenta ahora.");
                    } else {
                        progressDialog.dismiss();
                    }

                    break;

                case "OCA": //OBTENER CONFIGURACION APP - OCA
                    // A reply holding only 0 leaves the stored configuration untouched.
                    if (json.toString().replace("\"", "").replace("[", "").replace("]", "").equals("0")) {
                        Toast.makeText(getContext(), "No existe configuracion general para este usuario", Toast.LENGTH_LONG).show();
                    progressDialog.dismiss();
                    } else {
                        ConfiguracionApp nuevaConfiguracionApp;

                        // Only the first element of the array is used, even if the server returns
                        // more.
                        JSONObject jsonObject = json.getJSONObject(0);

                        // Keyed by the local user name, not by a value from the reply.
                        nuevaConfiguracionApp = new ConfiguracionApp(
                                clUsuario, //Primary Key
                                jsonObject.optInt("ID_CONFIGURACION_APP")
                        );

                        // Any nonzero CL_ESTATUS_NOTIFICACION turns notifications on; a missing
                        // field reads as 0 and turns them off.
                        nuevaConfiguracionApp.setClEstatusNotificaciones(jsonObject.optInt("CL_ESTATUS_NOTIFICACION") != 0);
                        // The cast requires HR_INICIO_DIA to be a JSON string. A number or JSON
                        // null throws ClassCastException, which the outer catch handles before
                        // the stored configuration is touched.
                        nuevaConfiguracionApp.setHoraIniciaDía((String) jsonObject.opt("HR_INICIO_DIA"));
                        nuevaConfiguracionApp.setHrNotificaciones((String) jsonObject.opt("HR_NOTIFICACIONES"));

                        //Reemplaza la configuracion guardada en realm por la del servidor
                        int tamanioLista = json.length();
                        // The table is cleared before the insert below, so after a successful
                        // reply the store holds exactly this one configuration.
                        if (tamanioLista > 0) {
                            realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            realm.delete(ConfiguracionApp.class);
                            realm.commitTransaction();
                            realm.close();
                        }

                        // Errors during the insert are reported here instead of in the outer
                        // catch, after the old configuration has already been deleted.
                        try {
                            realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            realm.copyToRealm(nuevaConfiguracionApp);
                            realm.commitTransaction();
                            realm.close();

                            progressDialog.dismiss();
                            showAlertDialogGuardado("Valrarel", "Listo, Configuración Guardada.");

                        } catch (Exception ex) {
                            progressDialog.dismiss();
                            Toast.makeText(getContext(), "Error. " + ex.toString(), Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // An "ACA" reply either holds only 0, meaning nothing was saved, or its first
                // object carries a result code and text in CL_MENSAJE and DS_MENSAJE.
                case "ACA": //ACTUALIZAR CONFIGURACION APP - ACA

                    if (json.toString().replace("\"", "").replace("[", "").replace("]", "").equals("0")) {
                        Toast.makeText(getContext(), "No se guardo tu configuracion. Intenta de nuevo.", Toast.LENGTH_LONG).show();
                        progressDialog.dismiss();
                    } else {
                        if(json.length() > 0){

                            JSONObject jsonObject = json.getJSONObject(0);

                            String clMensaje = jsonObject.optString("CL_MENSAJE");
                            String dsMensaje = jsonObject.optString("DS_MENSAJE");

                            // Only code "1000" continues to re-read the configuration; any other
                            // code shows DS_MENSAJE.
                            if(clMensaje.equals("1000")){

                                // The save dialog stays open; the "OCA" reply or its error will
                                // close it.
                                ConsultarCongifAppServer();
                            }else{
                                progressDialog.dismiss();
                                Toast.makeText(getContext(), "Error. No se guardó la configuración: " + dsMensaje, Toast.LENGTH_LONG).show();
                            }

                        }
                    }

                    break;

            }

        }catch (Exception ex){
            // Handles parse errors, type casts and Realm exceptions from every branch by closing
            // the dialog and the current Realm instance and showing the exception.
            progressDialog.dismiss();
            realm.close();
            Toast.makeText(getContext(), "Error. " + ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true); // Recibe el menu para poder ocultar opciones en este fragmento
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Hides the reload item here; it stays available to other fragments that share the same
        // menu.
        MenuItem refreshItem = menu.findItem(R.id.recargarTarjetas);
        // Ocultar objeto en el Toolbar para este fragment
        refreshItem.setVisible(false);
    }


}
