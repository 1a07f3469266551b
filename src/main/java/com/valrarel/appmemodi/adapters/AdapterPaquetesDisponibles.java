/*
 * Lists catalog packages as rows showing name, monthly and yearly price and a description link,
 * and lets the user buy either subscription through the Google Play Billing Library. A button
 * click builds a new billing client, connects, finds the SkuDetails whose sku matches the
 * package's monthly or yearly id, and launches the purchase flow. Purchases returned to the
 * listener go to ConfirmarCompra, which acknowledges them; guardarSuscripcionServicio then reports
 * each one to a web service with a Volley GET. The adapter is its own Volley listener, so
 * onResponse reads the shared field TipoConsultaServicio to tell a save ("IS") from the follow-up
 * query ("OS"), whose rows replace the local Suscripcion and PurchaseSuscripcion tables. Realm is
 * opened and closed around each operation through the shared realm field, and progressDialog is
 * created by one step and dismissed by a later callback.
 */
package com.valrarel.appmemodi.adapters;

import android.app.Activity;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.valrarel.appmemodi.Common;
import com.valrarel.appmemodi.R;
import com.valrarel.appmemodi.Utilities;
import com.valrarel.appmemodi.models.CatalogoPaquetes;
import com.valrarel.appmemodi.models.ConsultaEnFragment;
import com.valrarel.appmemodi.models.PaquetePorUsuario;
import com.valrarel.appmemodi.models.PurchaseSuscripcion;
import com.valrarel.appmemodi.models.Suscripcion;
import com.valrarel.appmemodi.models.Usuario;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves both as the ListView adapter and as the success and error listener for every Volley
 * request it sends, so one set of fields carries state across the asynchronous billing and network
 * callbacks.
 */
public class AdapterPaquetesDisponibles extends BaseAdapter implements Response.Listener<JSONObject>, Response.ErrorListener {

    /**
     * Replaced by a newly built client on every subscription click; ConfirmarCompra acknowledges
     * through whichever client this field holds when the purchase arrives.
     */
    private BillingClient billingClient;
    /**
     * Searched by getSku against a package's subscription id when a purchase starts; it can be
     * swapped later through setLstSkuDetails.
     */
    private List<SkuDetails> lstSkuDetails;
    /**
     * Backs the rows. Several methods replace it with a fresh copy of every CatalogoPaquetes row
     * in Realm, so a row position is expected to match Realm's result order.
     */
    private List<CatalogoPaquetes> lstCatalogoPaquetes;
    private Context context;
    private int layout;
    private Realm realm;
    /**
     * Holds the kind of the most recently sent request; onResponse and onErrorResponse switch on
     * it, and an unknown value falls to the default branch.
     */
    private String TipoConsultaServicio = "";
    /**
     * Filled once in the constructor from the first stored Usuario; it stays empty when there is
     * none and is then sent empty in every request URL.
     */
    private String clUsuario = "";
    private RealmResults<Usuario> rrUsuario;
    private RealmResults<PurchaseSuscripcion> rrPurchaseSuscripcion;
    private RealmResults<PaquetePorUsuario> rrPaquetesPorUsuario;
    /**
     * These view fields are reassigned on every getView call, so they point at the row built last;
     * BloquearContratacion depends on being called right after they are set.
     */
    private Button btnSuscripcionMensual;
    private Button btnSuscripcionAnual;
    private TextView txtNombrePaquete;
    private TextView txtPrecioMensual;
    private TextView txtPrecioAnual;
    private TextView txtVerDescripcion;
    JsonRequest jrq;
    RequestQueue rq;
    /**
     * Created by ConfirmarCompra or guardarSuscripcionServicioPrueba and dismissed by whichever
     * later step ends the save, including the Volley callbacks.
     */
    private ProgressDialog progressDialog;
    private int _position;

    /**
     * Reads the user key right away, because every request URL built later includes it.
     */
    public AdapterPaquetesDisponibles(Context context, int layout, List<CatalogoPaquetes> lstCatalogoPaquetes, BillingClient billingClient, List<SkuDetails> lstSkuDetails) {
        this.context = context;
        this.layout = layout;
        this.lstCatalogoPaquetes = lstCatalogoPaquetes;
        this.billingClient = billingClient;
        this.lstSkuDetails = lstSkuDetails;
        ObtenerUsuario();
    }

    @Override
    public int getCount() {
        // One row per catalog package.
        return lstCatalogoPaquetes.size();
    }

    @Override
    public Object getItem(int i) {
        return lstCatalogoPaquetes.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position serves as the id, because packages carry no stable id for the list.
        return i;
    }

    /**
     * Builds each row from scratch, fills its texts, wires the description link and both purchase
     * buttons, and finally greys out the buttons when a paid subscription for the package is
     * active now.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        try {
            // A fresh view is inflated on every call, so the recycled convertView is never reused,
            // and the per-row listeners never keep state from an older row.
            View v = LayoutInflater.from(context).inflate(layout, null);
            convertView = v;
            txtNombrePaquete = v.findViewById(R.id.txtNombrePaquete);
            txtPrecioMensual = v.findViewById(R.id.txtPrecioMensual);
            btnSuscripcionMensual = v.findViewById(R.id.btnSuscripcionMensual);
            txtPrecioAnual = v.findViewById(R.id.txtPrecioAnual);
            btnSuscripcionAnual = v.findViewById(R.id.btnSuscripcionAnual);
            txtVerDescripcion = v.findViewById(R.id.txtVerDescripcion);

            // String.valueOf turns a null value into the text "null" instead of throwing.
            String nombrePaquete = String.valueOf(lstCatalogoPaquetes.get(position).getNmPaquete());
            String precioAnual = String.valueOf(lstCatalogoPaquetes.get(position).getMnPrecioAnualPaquete());
            String precioMensual = String.valueOf(lstCatalogoPaquetes.get(position).getMnPrecioMensualPaquete());
            float percentMonth = lstCatalogoPaquetes.get(position).getPorcentajeDescuentoMensual();
            float percentYear = lstCatalogoPaquetes.get(position).getPorcentajeDescuentoAnual();
            float subscriptionMonth = 0;
            float subscriptionYear = 0;

            //obtener los precios como números
            try {
                // Utilities.ObtenerNumero must return a string that Float.parseFloat accepts; if
                // either parse throws, both prices keep their preset value of 0.
                String precioMensualSinMoneda = Utilities.ObtenerNumero(lstCatalogoPaquetes.get(position).getMnPrecioMensualPaquete());
                String precioAnualSinMoneda = Utilities.ObtenerNumero(lstCatalogoPaquetes.get(position).getMnPrecioAnualPaquete());
                subscriptionMonth = Float.parseFloat(precioMensualSinMoneda);
                subscriptionYear = Float.parseFloat(precioAnualSinMoneda);
            } catch (Exception ex) {
                Toast.makeText(context, "Error al convertir precio: " + ex.getMessage(), Toast.LENGTH_LONG);
            }

            //Convertir números a dos decimales
            DecimalFormat df = new DecimalFormat("##.##");
            // Gives back the price before discount: price * 100 / (100 - percent). For example, 90
            // at 10 percent gives 9000 / 90 = 100. At 100 percent the divisor is 0.0, and double
            // division gives Infinity (or NaN for a zero price) instead of throwing.
            double precioMensualSinDescuento = subscriptionMonth * 100.0 / (100.0 - percentMonth);
            try {
                df.format(Math.round(precioMensualSinDescuento));

                double precioAnualSinDescuento = subscriptionYear * 100.0 / (100.0 - percentYear);
                df.format(Math.round(precioAnualSinDescuento));
            } catch (Exception ex) {
                showAlertDialogGenerico("Error numberFormat", ex.getMessage());
            }

            //Antes de Android Nougat se usa el método antiguo, si no, el método nuevo
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                txtVerDescripcion.setText(Html.fromHtml("<p>" + "Descripción del paquete" + "<i style = \"color: blue\"><u> click aquí</u> </i/><p>", Html.FROM_HTML_MODE_COMPACT));
            } else {
                txtVerDescripcion.setText(Html.fromHtml("<p>" + "Descripción del paquete" + "<i style = \"color: blue\"><u> click aquí</u> </i/><p>"));
            }

            // Captured as final so that the click listener shows this row's text and not the one
            // from the last row built.
            final String descripcionPaquete = lstCatalogoPaquetes.get(position).getDsVistaGralPaquete();
            txtVerDescripcion.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAlertDialogGenerico("Descripción del paquete", descripcionPaquete);
                }
            });

            txtNombrePaquete.setText(nombrePaquete);
            txtPrecioAnual.setText(precioAnual);
            txtPrecioMensual.setText(precioMensual);


            // Monthly purchase: checks subscription support, builds a billing client with a
            // purchase listener, connects, and starts the flow for the package's monthly sku.
            btnSuscripcionMensual.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        _position = position;
                        // The feature check runs on the client held at click time, meaning the one
                        // passed to the constructor or the one built by an earlier click.
                        BillingResult responsefeature =
                                billingClient.isFeatureSupported("subscriptions");

                        // When supported, the field is replaced by a new client whose listener
                        // tags every purchase as "MENSUAL" for this row; enablePendingPurchases is
                        // required before build.
                        if (responsefeature.getResponseCode() == BillingClient.BillingResponseCode.OK){
                            //Aceptas compras por suscripción
                            billingClient = BillingClient.newBuilder(context)
                                    .enablePendingPurchases()
                                    .setListener(new PurchasesUpdatedListener() {
                                        @Override
                                        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                                            // On OK, each returned purchase is passed on with the
                                            // row position captured at click time; a null list is
                                            // treated like a failure and shows the generic error
                                            // toast.
                                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null){
                                                //ya pagó uno o varios compras (suscripciones)
                                                for (Purchase purchase : list){
                                                    ConfirmarCompra(purchase, position, "MENSUAL");
                                                }
                                            }else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
                                                //Haz cancelado la compra
                                                Toast.makeText(context, "Haz cancelado la compra: " + billingResult.getDebugMessage(), Toast.LENGTH_LONG).show();

                                            }else{
                                                //Ocurrio un error inesperado
                                                Toast.makeText(context, "Error interno: Intenta de nuevo. "  + billingResult.getDebugMessage(), Toast.LENGTH_LONG).show();

                                            }
                                        }
                                    }).build();


                            // Connecting is asynchronous, so the catalog lookup and the purchase
                            // flow only run inside onBillingSetupFinished after a successful
                            // setup.
                            billingClient.startConnection(new BillingClientStateListener() {
                                @Override
                                public void onBillingSetupFinished(BillingResult billingResult) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                                        // Reloads the catalog from Realm so that position indexes
                                        // the same order later used by guardarSuscripcionServicio;
                                        // the transaction only wraps reads.
                                        realm = Realm.getDefaultInstance();
                                        realm.beginTransaction();
                                        RealmResults<CatalogoPaquetes> rrCatalogo = realm.where(CatalogoPaquetes.class).findAll();

                                        lstCatalogoPaquetes = new ArrayList<>();

                                        for (CatalogoPaquetes cp : rrCatalogo){
                                            lstCatalogoPaquetes.add(cp);
                                        }

                                        // The context must be an Activity, because
                                        // launchBillingFlow needs one; any other context throws
                                        // ClassCastException here.
                                        Activity activityList = (Activity) context;
                                        String skuId = lstCatalogoPaquetes.get(position).getIdSuscripcionMensual();
                                        List<String> skuList = new ArrayList<>();
                                        skuList.add(skuId);
                                        SkuDetails skuDetails = null;

                                        // A linear scan with no break, so if two SkuDetails share
                                        // the sku, the last one wins.
                                        for (int i = 0; i < lstSkuDetails.size(); i++){
                                            if (lstSkuDetails.get(i).getSku().equals(lstCatalogoPaquetes.get(position).getIdSuscripcionMensual())){
                                                skuDetails = lstSkuDetails.get(i);
                                            }
                                        }

                                        realm.commitTransaction();
                                        realm.close();

                                        // skuDetails stays null when lstSkuDetails has no entry
                                        // for this id, for example before the caller has supplied
                                        // the queried details.
                                        if (skuDetails != null){
                                            BillingFlowParams billingFlowParameters = BillingFlowParams.newBuilder()
                                                    .setSkuDetails(skuDetails)
                                                    .build();
                                            billingClient.launchBillingFlow(activityList, billingFlowParameters);
                                        }else{
                                            Toast.makeText(context, "No existe esta suscripción en el servidor", Toast.LENGTH_LONG).show();
                                        }

                                    }else{
                                        Toast.makeText(context, "Error: " + billingResult.getDebugMessage(), Toast.LENGTH_LONG).show();

                                    }

                                }

                                // A lost connection is not retried; the next click builds and
                                // connects a new client.
                                @Override
                                public void onBillingServiceDisconnected() {

                                }
                            });

                        }else{
                            //Tu celular NO acepta compras por suscripción
                            showAlertDialogGenerico("Error", "Lo sentimos, la version de android de tu dispositivo no acepta compras por suscripción");
                        }
                    }catch (Exception ex){
                        // Rolls back any Realm transaction this click left open before closing.
                        if (realm.isInTransaction()){
                            realm.cancelTransaction();
                        }
                        realm.close();
                        Toast.makeText(context, "Error: " + ex.toString(), Toast.LENGTH_LONG);
                    }

                }
            });

            // Yearly purchase: the same steps as the monthly button, but it matches
            // getIdSuscripcionAnual and tags each purchase as "ANUAL".
            btnSuscripcionAnual.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    try {
                        _position = position;
                        BillingResult responsefeature =
                                billingClient.isFeatureSupported("subscriptions");

                        if (responsefeature.getResponseCode() == BillingClient.BillingResponseCode.OK){
                            //Aceptas compras por suscripción
                            billingClient = BillingClient.newBuilder(context)
                                    .enablePendingPurchases()
                                    .setListener(new PurchasesUpdatedListener() {
                                        @Override
                                        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                                            // Each purchase confirmed here is recorded with type
                                            // "ANUAL" for the row captured at click time.
                                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null){
                                                //ya pagó uno o varios compras (suscripciones)
                                                for (Purchase purchase : list){
                                                    ConfirmarCompra(purchase, position, "ANUAL");
                                                }
                                            }else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED){
                                                //Haz cancelado la compra
                                                Toast.makeText(context, "Haz cancelado la compra: " + billingResult.getDebugMessage(), Toast.LENGTH_LONG).show();

                                            }else{
                                                //Ocurrio un error inesperado
                                                Toast.makeText(context, "Error interno: Intenta de nuevo. "  + billingResult.getDebugMessage(), Toast.LENGTH_LONG).show();

                                            }
                                        }
                                    }).build();


                            // As with the monthly path, nothing is looked up until setup reports
                            // OK.
                            billingClient.startConnection(new BillingClientStateListener() {
                                @Override
                                public void onBillingSetupFinished(BillingResult billingResult) {
                                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                                        // Refreshes the catalog so that position maps onto Realm's
                                        // order before the sku is read.
                                        realm = Realm.getDefaultInstance();
                                        realm.beginTransaction();
                                        RealmResults<CatalogoPaquetes> rrCatalogo = realm.where(CatalogoPaquetes.class).findAll();

                                        lstCatalogoPaquetes = new ArrayList<>();

                                        for (CatalogoPaquetes cp : rrCatalogo){
                                            lstCatalogoPaquetes.add(cp);
                                        }

                                        Activity activityList = (Activity) context;
                                        String skuId = lstCatalogoPaquetes.get(position).getIdSuscripcionAnual();
                                        List<String> skuList = new ArrayList<>();
                                        skuList.add(skuId);
                                        SkuDetails skuDetails = null;

                                        // The last SkuDetails whose sku equals the yearly id is
                                        // the one used.
                                        for (int i = 0; i < lstSkuDetails.size(); i++){
                                            if (lstSkuDetails.get(i).getSku().equals(lstCatalogoPaquetes.get(position).getIdSuscripcionAnual())){
                                                skuDetails = lstSkuDetails.get(i);
                                            }
                                        }

                                        realm.commitTransaction();
                                        realm.close();

                                        // Without a matching SkuDetails, the flow is not launched
                                        // and a toast is shown instead.
                                        if (skuDetails != null){
                                            BillingFlowParams billingFlowParameters = BillingFlowParams.newBuilder()
                                                    .setSkuDetails(skuDetails)
                                                    .build();
                                            billingClient.launchBillingFlow(activityList, billingFlowParameters);
                                        }else{
                                            Toast.makeText(context, "No existe esta suscripción en el servidor", Toast.LENGTH_LONG).show();
                                        }

                                    }else{
                                        Toast.makeText(context, "Error: " + billingResult.getDebugMessage(), Toast.LENGTH_LONG).show();

                                    }

                                }

                                @Override
                                public void onBillingServiceDisconnected() {

                                }
                            });

                        }else{
                            //Tu celular NO acepta compras por suscripción
                            showAlertDialogGenerico("Error", "Lo sentimos, la version de android de tu dispositivo no acepta compras por suscripción");
                        }
                    }catch (Exception ex){
                        // Cancels an open transaction so that Realm is not left mid-write when the
                        // click fails.
                        if (realm.isInTransaction()){
                            realm.cancelTransaction();
                        }
                        realm.close();
                        Toast.makeText(context, "Error: " + ex.toString(), Toast.LENGTH_LONG);
                    }

                }
            });

            //Bloquear los botones de contratación
            BloquearContratacion(position);

        }catch (Exception e){
            // Any failure while building the row still returns the inflated view, so the list
            // keeps one view per position.
            Toast.makeText(context, "Error en adapter paquetes disponibles: " + e.getMessage(), Toast.LENGTH_LONG);
        }
        return convertView;
    }

    /**
     * Disables both purchase buttons of the row just built when a stored subscription for this
     * package, of any type other than "PBA", is active now. It uses the button fields set by
     * getView, so it must run right after them.
     */
    private void BloquearContratacion(int position) {
        try {
            realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            RealmResults<Suscripcion> rrSuscripcion = realm.where(Suscripcion.class).findAll();
            for (Suscripcion item : rrSuscripcion){
                // Rows of type "PBA" never disable the buttons.
                if (item.getClTipoSuscripcion().equals("PBA")){
                    //Es una prueba
                }else{
                    //Es una suscripcion pagada
                    if (item.getIdPaquete() == lstCatalogoPaquetes.get(position).getIdPaquete()){
                        // Active means strictly after FeInicio and strictly before FeFin, so a
                        // subscription starting at exactly this millisecond does not count yet.
                        final Date ahora = new Date(System.currentTimeMillis());
                        //Tiene una suscripcion pagada vigente
                        if (ahora.after(item.getFeInicio()) && ahora.before(item.getFeFin())){
                            // Grey background plus setEnabled(false) show and enforce the block;
                            // nothing here re-enables buttons, and none is needed, because each
                            // getView inflates new ones.
                            btnSuscripcionMensual.setEnabled(false);
                            btnSuscripcionMensual.setBackgroundColor(Color.GRAY);
                            btnSuscripcionAnual.setEnabled(false);
                            btnSuscripcionAnual.setBackgroundColor(Color.GRAY);
                        }
                    }
                }
            }
            // The transaction only wraps reads, and committing it ends it before Realm is closed.
            realm.commitTransaction();
            realm.close();
        }catch (Exception ex){
            if (realm.isInTransaction()){
                realm.cancelTransaction();
            }
            realm.close();
        }
    }

    /**
     * Shows a modal dialog with an optional title and message, the dialog_generico layout, and a
     * single "OK" button that dismisses it.
     */
    private void showAlertDialogGenerico(String title, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // A null title or message is skipped, so the dialog is left without that part instead
            // of showing "null".
            if (title != null) builder.setTitle(title);

            if (message != null) builder.setMessage(message);

            builder.setView(LayoutInflater.from(context).inflate(R.layout.dialog_generico, null));

            builder.setNegativeButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                        }
                    });
            final AlertDialog alertDialog = builder.create();
            // The button colour is set when the dialog is shown, because its buttons do not exist
            // until then.
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    int colorAceptar = Color.rgb(121, 134, 203);
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(colorAceptar);
                }
            });

            // Touching outside does not close it; the OK button does.
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
        }catch (Exception ex){
            Toast.makeText(context, "Error" + ex.toString(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Reports a completed purchase to the web service as an "IS" request with its token, first
     * sku, order id, purchase state and whether it was acknowledged; the answer arrives later in
     * onResponse.
     */
    private void guardarSuscripcionServicio(Purchase purchase, int index, String tipoSuscripcion, boolean isAcknowledge) {
        String tokenPurchase; //response
        String idSuscripcionCompra; // response
        String idOrden; // response
        int estatusCompra; // response
        long fechaingreso; //response

        try {
            tokenPurchase = purchase.getPurchaseToken(); //Respuesta del billing client
            // "No/sku" is sent when the purchase lists no sku; when it lists several, only the
            // first is sent.
            idSuscripcionCompra = "No/sku";
            List<String> skusList = purchase.getSkus();
            if (skusList.size() > 0){
                idSuscripcionCompra = skusList.get(0); //CL_ID_SUSCRIPCION
            }
            idOrden = purchase.getOrderId(); //Orden de compra
            estatusCompra = purchase.getPurchaseState(); //Si la purchase está activo entonces es un 1 que sería = PURCHASED
            fechaingreso = purchase.getPurchaseTime(); //Fecha de alta de la suscripción

            realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            RealmResults<CatalogoPaquetes> rrCatalogo = realm.where(CatalogoPaquetes.class).findAll();

            // The catalog is reloaded so that index, the row position captured at click time,
            // picks the package id from Realm's current order.
            lstCatalogoPaquetes = new ArrayList<>();

            for (CatalogoPaquetes cp : rrCatalogo){
                lstCatalogoPaquetes.add(cp);
            }
            int idPaquete = lstCatalogoPaquetes.get(index).getIdPaquete();
            // Set before queueing so that onResponse and onErrorResponse treat the answer as a
            // save.
            TipoConsultaServicio = "IS";
            //mandar al servicio
            if (Utilities.isOnline(context)){
                // feInicio is always "none", and compraConfirmada carries isAcknowledge as the
                // text true or false.
                String url = new Common().linkTarjetas
                        + "?&accion=" + TipoConsultaServicio + "&usuario=" + clUsuario + "&tipoSuscripcion=" + tipoSuscripcion
                        + "&feInicio=none" + "&tokenCompra=" + tokenPurchase + "&idPaquete=" + idPaquete + "&idSuscripcion=" + idSuscripcionCompra
                        + "&idOrdenCompra=" + idOrden + "&compraConfirmada=" + (isAcknowledge ? "true" : "false") + "&clEstatusPurchase=" + estatusCompra;
                // The adapter itself receives both the JSON result and any Volley error.
                jrq = new JsonObjectRequest(Request.Method.GET, url, null, this, this);
                // The request queue comes from Utilities.obtenerColaPeticiones, and queued
                // requests run asynchronously, so nothing below waits for the answer.
                rq = Utilities.obtenerColaPeticiones(context);
                rq.add(jrq);
            }else{
                //No hay conexión a internet
                progressDialog.dismiss();
                Toast.makeText(context, "No se detectó conexión a internet, verifica por favor.", Toast.LENGTH_LONG).show();
            }

            // The Realm transaction here only covered reading the catalog.
            realm.commitTransaction();
            realm.close();

        }catch (Exception ex){
            if (realm.isInTransaction()){
                realm.cancelTransaction();
            }
            realm.close();
            // The progress dialog shown by ConfirmarCompra is closed on failure so the screen does
            // not stay blocked.
            progressDialog.dismiss();
            Toast.makeText(context, "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Sends the same "IS" save with fixed values in place of billing data: token and order
     * "000001", compraConfirmada true and purchase state 1. No Google Play call is involved, and
     * it opens its own progress dialog.
     */
    private void guardarSuscripcionServicioPrueba(String idSuscripcion, int index, String tipoSuscripcion) {
        try {
            int idPaquete = lstCatalogoPaquetes.get(index).getIdPaquete();
            // The dialog is shown before the connectivity check, so both the offline branch and
            // the response callbacks must dismiss it.
            progressDialog = new ProgressDialog(context, R.style.AppCompatAlertDialogStyle);
            progressDialog.setMessage("Guardando...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            TipoConsultaServicio = "IS";

            // The same URL shape as guardarSuscripcionServicio, so the service answers it through
            // the same "IS" branch of onResponse.
            if (Utilities.isOnline(context)){
                String url = new Common().linkTarjetas
                        + "?&accion=" + TipoConsultaServicio + "&usuario=" + clUsuario + "&tipoSuscripcion=" + tipoSuscripcion
                        + "&feInicio=none" + "&tokenCompra=000001&idPaquete=" + idPaquete + "&idSuscripcion=" + idSuscripcion
                        + "&idOrdenCompra=000001&compraConfirmada=true&clEstatusPurchase=1";
                jrq = new JsonObjectRequest(Request.Method.GET, url, null, this, this);
                rq = Utilities.obtenerColaPeticiones(context);

                rq.add(jrq);
            }else{
                //No hay conexión a internet
                progressDialog.dismiss();
                Toast.makeText(context, "No se detectó conexión a internet, verifica por favor.", Toast.LENGTH_LONG).show();
            }
        }catch (Exception ex){
            progressDialog.dismiss();
            Toast.makeText(context, "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    //Obtener usuario
    private void ObtenerUsuario() {
        // Only the first stored Usuario is used; with none, clUsuario keeps its empty default.
        try {
            realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            rrUsuario = realm.where(Usuario.class).findAll();
            if (rrUsuario.size() > 0){
                clUsuario = rrUsuario.get(0).getUsuario();
            }

            realm.commitTransaction();
            realm.close();

        }catch (Exception ex){
            if (realm.isInTransaction()){
                realm.cancelTransaction();
            }
            realm.close();
        }
    }

    /**
     * Stores one purchase locally as a PurchaseSuscripcion built from its token, with state,
     * acknowledgement, order, package, time and sku copied in.
     */
    private void guardarSuscripcionRealm(String tokenPurchase, String idSuscripcionCompra, String idOrden, int estatusCompra, long fechaingreso, boolean isAcknowledge, int idPaquete) {
        try {
            realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            PurchaseSuscripcion ps = new PurchaseSuscripcion(tokenPurchase);
            ps.setClEstatusPurchase(estatusCompra);
            ps.setCompraConfirmada(isAcknowledge);
            ps.setIdOrden(idOrden);
            ps.setIdPaquete(idPaquete);
            ps.setTime(fechaingreso);
            ps.setIdSuscripcion(idSuscripcionCompra);
            realm.copyToRealm(ps);
            realm.commitTransaction();
            realm.close();

        }catch (Exception ex){
            if (realm.isInTransaction()){
                realm.cancelTransaction();
            }
            realm.close();
            progressDialog.dismiss();
            showAlertDialogGenerico("Error", "Hubo un error al guardar su compra: por favor guarde esta clave: " +
                    tokenPurchase + " y si tiene problemas con su suscripción contacte a soporte (soporte@estudio.example)");
        }
    }

    /**
     * Asks the service for all of the user's subscriptions ("OS"); onResponse replaces the local
     * Suscripcion and PurchaseSuscripcion rows with the answer.
     */
    private void consultarSuscripcionesServicio() {
        try {
            // Must be set before queueing, because the answer is routed by this field.
            TipoConsultaServicio = "OS";
            if (Utilities.isOnline(context)){
                String url = new Common().linkTarjetas + "?usuario=" + clUsuario + "&accion=" + TipoConsultaServicio;
                jrq = new JsonObjectRequest(Request.Method.GET, url, null, this, this);
                rq = Utilities.obtenerColaPeticiones(context);
                rq.add(jrq);
            }else{
                //No hay conexión a internet
                Toast.makeText(context, "No se detectó conexión a internet, verifica por favor.", Toast.LENGTH_LONG).show();
            }
        }catch (Exception ex){
            progressDialog.dismiss();
            Toast.makeText(context, "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Marks the package with this id as contracted, monthly or yearly according to
     * tipo_suscripcion, inside a Realm transaction so the flag is stored; any type other than
     * "MENSUAL" or "ANUAL" sets nothing.
     */
    private void DefinirBloqueoContratacion(int idPaquete, String tipo_suscripcion) {
        try {
            realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            RealmResults<CatalogoPaquetes> rrCatalogo = realm.where(CatalogoPaquetes.class).findAll();

            // The list holds the managed objects from rrCatalogo, so writes through it change the
            // stored records while the transaction is open.
            lstCatalogoPaquetes = new ArrayList<>();
            for (CatalogoPaquetes cp : rrCatalogo){
                lstCatalogoPaquetes.add(cp);
            }

            //Bloquear el botón de vuelta a suscribirse
            int indiceLista = 0;
            // Every catalog entry with the matching id is updated, not only the first.
            for (indiceLista = 0; indiceLista < lstCatalogoPaquetes.size(); indiceLista++){
                if (lstCatalogoPaquetes.get(indiceLista).getIdPaquete() == idPaquete){
                    //al que le di click

                    CatalogoPaquetes cpRealm;
                    // A placeholder that is overwritten by the matching managed object; if none
                    // matches, it is never written.
                    cpRealm = new CatalogoPaquetes();
                    for (int j = 0; j < rrCatalogo.size(); j++){
                        if (rrCatalogo.get(j).getIdPaquete() == idPaquete){
                            cpRealm = rrCatalogo.get(j);
                            if (tipo_suscripcion.equals("MENSUAL")){
                                cpRealm.setFgPaqueteMensualContratado(true);
                            }
                            if (tipo_suscripcion.equals("ANUAL")){
                                cpRealm.setFgPaqueteAnualContratado(true);
                            }
                        }
                    }
                    // The same managed object as cpRealm, so this sets the same flag again.
                    CatalogoPaquetes cp = lstCatalogoPaquetes.get(indiceLista);
                    if (tipo_suscripcion.equals("MENSUAL")){
                        cp.setFgPaqueteMensualContratado(true);
                    }
                    if (tipo_suscripcion.equals("ANUAL")){
                        cp.setFgPaqueteAnualContratado(true);
                    }
                }
            }
            realm.commitTransaction();
            realm.close();

        }catch (Exception ex){
            // Undoes partial flag writes if anything threw mid-transaction.
            if (realm.isInTransaction()){
                realm.cancelTransaction();
            }
            realm.close();
            progressDialog.dismiss();
            Toast.makeText(context, "Error al actualizar la lista suscripcion", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Acknowledges a purchase that is in PURCHASED state and not yet acknowledged, then saves it
     * to the service; an acknowledged purchase does nothing, and any other state shows an error
     * with the token.
     */
    private void ConfirmarCompra(Purchase purchase, int position, String tipoSuscripcion) {
        try {
            AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    // Only an OK acknowledgement leads to the save, passing isAcknowledge as true;
                    // response codes other than OK, ERROR and SERVICE_TIMEOUT are not reported to
                    // the user.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK){
                        //Compra reconocida: guardarla en el servicio
                        guardarSuscripcionServicio(purchase, position, tipoSuscripcion, true);
                    }else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR){
                        showAlertDialogGenerico("Error al reconocer tu compra", "Antes de volver a intentar contratar ponte en contacto con soporte@estudio.example" +
                                " para que puedan verificar si tu cargo se aplicó.");
                    }else if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_TIMEOUT){
                        showAlertDialogGenerico("Error al reconocer tu compra", "TimeOut");
                    }
                }
            };


            // Pending purchases end up in the else branch, so they are reported as not completed
            // and are not saved.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED){
                if (!purchase.isAcknowledged()){
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
                    // The acknowledgement is asynchronous; the progress dialog is created right
                    // after the call and later dismissed by guardarSuscripcionServicio's error
                    // paths or by the Volley callbacks.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
                    progressDialog = new ProgressDialog(context, R.style.AppCompatAlertDialogStyle);
                    progressDialog.setMessage("Guardando...");
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                }

            }else{
                //Compra No concretada
                showAlertDialogGenerico("Error", "Compra no concretada" + purchase.getPurchaseToken());
            }
        }catch (Exception ex){
            Toast.makeText(context, "Error al confirmar compra: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Clicks read this list when the billing connection is ready, so new details take effect from
     * the next purchase attempt.
     */
    public void setLstSkuDetails(List<SkuDetails> lstSkuDetails) {
        this.lstSkuDetails = lstSkuDetails;
    }


    @Override
    public void onErrorResponse(VolleyError error) {
        // Every failed request closes the progress dialog before the message is built.
        progressDialog.dismiss();
        String header = "";
        // The header names the last request sent; the VolleyError's text follows it in the toast.
        switch (TipoConsultaServicio){
            case "IS":
                header = "Error al guardar la suscripción.";
                break;
            case "OS":
                header = "Error al obtener las suscripciones";
                break;
            default:
                header = "Error. ";
        }
        Toast.makeText(context, header + error, Toast.LENGTH_LONG).show();
    }

    /**
     * Handles the service's JSON for the last request, whose answer list is under "datos"; the
     * branch taken depends on TipoConsultaServicio.
     */
    @Override
    public void onResponse(JSONObject response) {
        JSONObject jsonObject = null;
        // optJSONArray returns null when "datos" is missing or is not an array; that makes
        // json.toString() below throw, which lands in the catch.
        JSONArray json = response.optJSONArray("datos");

        try {
            switch (TipoConsultaServicio){
                case "IS":
                    // Quotes and brackets are stripped so that both ["0"] and [0] compare equal to
                    // "0"; a lone 0 means the save failed, and the token of the first stored
                    // PurchaseSuscripcion is shown.
                    if (json.toString().replace("\"", "").replace("[", "").replace("]", "").equals("0")){
                        progressDialog.dismiss();
                        realm = Realm.getDefaultInstance();
                        realm.beginTransaction(); //abrir realm
                        rrPurchaseSuscripcion = realm.where(PurchaseSuscripcion.class).findAll();
                        // Reads the first PurchaseSuscripcion in Realm; with none stored, get(0)
                        // throws and the catch handles it.
                        String clToken = rrPurchaseSuscripcion.get(0).getClTokenPurchase();
                        realm.commitTransaction(); //cerrar realm
                        realm.close();
                        showAlertDialogGenerico("Error", "No se guardo tu suscrippción. Contacta" +
                                " a soporte@estudio.example y porporcione la siguiente clave: " + clToken);
                        break;
                    }else{
                        //El servicio ya guardó la suscripción
                        if (json.length() > 0){
                            // Only the first element's CL_MENSAJE and DS_MENSAJE decide what
                            // happens next.
                            jsonObject = json.getJSONObject(0);
                            String codigo_error = jsonObject.optString("CL_MENSAJE");
                            String mensajeServicio = jsonObject.optString("DS_MENSAJE");
                            // Code "1000" chains into the "OS" query, so the progress dialog stays
                            // open until that answer arrives.
                            if (codigo_error.equals("1000")){
                                //ejecutar servicio OS para agregar suscripcion a realm
                                consultarSuscripcionesServicio();
                            }else{
                                // Code "1001" shows the service's own message; any other code
                                // shows the failure dialog with the stored token.
                                if (codigo_error.equals("1001")){
                                    showAlertDialogGenerico("Suscripción activa", mensajeServicio);
                                    progressDialog.dismiss();
                                }else{
                                    progressDialog.dismiss();
                                    realm = Realm.getDefaultInstance();
                                    realm.beginTransaction(); //abrir realm
                                    rrPurchaseSuscripcion = realm.where(PurchaseSuscripcion.class).findAll();
                                    String clToken = rrPurchaseSuscripcion.get(0).getClTokenPurchase();
                                    realm.commitTransaction(); //cerrar realm
                                    realm.close();
                                    showAlertDialogGenerico("Error", "No se guardo tu suscrippción. Contacta" +
                                            " a soporte@estudio.example y porporcione la siguiente clave: " + clToken);
                                }
                            }
                        }

                    }
                    break;
                case "OS":
                    // A lone 0 in "datos" means nothing to load, so local data is left untouched.
                    if (json.toString().replace("\"", "").replace("[", "").replace("]", "").equals("0")){
                        progressDialog.dismiss();
                        Toast.makeText(context, "No tienes suscripciones activas", Toast.LENGTH_LONG).show();
                        break;
                    }else{
                        // Both local tables are cleared before inserting, so the local copy
                        // matches the service list instead of adding duplicates.
                        int totalSuscripciones = json.length();
                        if (totalSuscripciones > 0){
                            //Borrar de realm tipo suscripción y purchase
                            realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            realm.delete(Suscripcion.class);
                            realm.delete(PurchaseSuscripcion.class);
                            realm.commitTransaction();
                            realm.close();
                        }
                        for (int index = 0; index < json.length(); index++) {
                            jsonObject = json.getJSONObject(index);

                            // The subscription is built with ID_SUSCRIPCION and the current user;
                            // the optX calls return 0, false or "" for missing keys.
                            Suscripcion suscripcion = new Suscripcion(jsonObject.optInt("ID_SUSCRIPCION"), clUsuario);

                            suscripcion.setClEstatus(jsonObject.optBoolean("CL_ESTATUS"));
                            suscripcion.setClTipoSuscripcion(jsonObject.optString("CL_TIPO_SUSCRIPCION"));
                            // The pattern must match the service's date text; a mismatch throws
                            // ParseException, so the catch stops processing the remaining rows.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            //Es importante generar el objeto de tipo formato con la mascara de entrada.
                            suscripcion.setFeInicio(sdf.parse(jsonObject.opt("FE_INICIO").toString()));
                            suscripcion.setFeFin(sdf.parse(jsonObject.opt("FE_FIN").toString()));
                            suscripcion.setTokenCompra(jsonObject.optString("CL_TOKEN_COMPRA"));
                            suscripcion.setIdPaquete(jsonObject.optInt("C_ID_PAQUETE"));
                            suscripcion.setSuscripcionVencida(jsonObject.optBoolean("SUSCRIPCION_VENCIDA"));
                            suscripcion.setClUsuario(clUsuario);
                            suscripcion.setIdCSuscripcion(jsonObject.optString("ID_C_SUSCRIPCION"));
                            suscripcion.setIdOrdenCompra(jsonObject.optString("ID_ORDEN_COMPRA"));
                            suscripcion.setNoDiasConfirmarCompra(jsonObject.optInt("NO_DIAS_CONFIRMAR_COMPRA"));
                            suscripcion.setNoDiasProrroga(jsonObject.optInt("NO_DIAS_PRORROGA"));
                            suscripcion.setClVigencia(jsonObject.optString("CL_VIGENCIA"));
                            // Only the integer 1 counts as true for these two flags; any other
                            // value, including a missing key, gives false.
                            suscripcion.setClCompraAnticipada(jsonObject.optInt("CL_COMPRA_ANTICIPADA") == 1);
                            suscripcion.setFgCompraValidada(jsonObject.optInt("FG_COMPRA_VALIDADA") == 1);
                            //Obtener nombre paquete
                            realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            // The package name is copied from the PaquetePorUsuario with the same
                            // id; the last match wins, and with no match the name stays unset.
                            rrPaquetesPorUsuario = realm.where(PaquetePorUsuario.class).findAll();
                            for (int i = 0; i < rrPaquetesPorUsuario.size(); i++){
                                if (rrPaquetesPorUsuario.get(i).getIdPaquete() == suscripcion.getIdPaquete()){
                                    suscripcion.setNmPaquete(rrPaquetesPorUsuario.get(i).getNmPaquete());
                                }
                            }
                            realm.copyToRealm(suscripcion);
                            realm.commitTransaction();
                            realm.close();
                            // "PBA" rows only get stored; every other type marks its package as
                            // contracted and refreshes the list, so getView rebuilds the rows.
                            if (suscripcion.getClTipoSuscripcion().equals("PBA")){

                            }else{
                                DefinirBloqueoContratacion(suscripcion.getIdPaquete(), suscripcion.getClTipoSuscripcion()); //para bloquear la vuelta a suscribir
                                notifyDataSetChanged();
                            }

                            //Marcar pendiente
                            realm = Realm.getDefaultInstance();
                            // Replaces ConsultaEnFragment with a single row holding true; since it
                            // repeats for every subscription, exactly one row remains.
                            realm.beginTransaction();
                            realm.delete(ConsultaEnFragment.class);
                            ConsultaEnFragment cef = new ConsultaEnFragment(true);
                            realm.copyToRealm(cef);
                            realm.commitTransaction();
                            realm.close();
                        }
                        // Runs once after every row is stored, closing the dialog left open by the
                        // "IS" step and confirming the purchase.
                        progressDialog.dismiss();
                        showAlertDialogGenerico("Compra Exitosa", "Gracias por suscribirte a Estudio. Ahora puedes seguir estudiando. " +
                                "En algunas ocasiones, el pago demora unos minutos en conectarse de Google a Estudio. Pero cualquier error, " +
                                "estamos en soporte@estudio.example 24/7");
                    }
                    break;
            }

        }catch (Exception ex){
            // Any failure rolls back an open transaction, closes Realm and the dialog, and shows
            // the exception text.
            if (realm.isInTransaction()){
                realm.cancelTransaction();
            }
            realm.close();
            progressDialog.dismiss();
            Toast.makeText(context, "Error. " + ex.toString(), Toast.LENGTH_LONG).show();
        }
    }
}
