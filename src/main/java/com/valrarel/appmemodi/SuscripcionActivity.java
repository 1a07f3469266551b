/*
 * Shows the subscription packages a user can buy and the subscriptions already recorded, using the
 * local Realm database and the Play Billing client. On create, LlenarLista merges each
 * CatalogoPaquetes row with its matching monthly and annual CatalogoSuscripciones rows, writes the
 * prices, discounts, subscription ids and contracted flags back to Realm, and then copies the
 * packages and Suscripcion rows into two in-memory lists. EstablecerConexionBilling then opens the
 * billing connection. Once it is ready, ObtenerSkuList asks for subscription details for every
 * package id and hands them to the available-packages adapter. Both list views are sized to the
 * full height of their rows, and back or home navigation finishes with RESULT_OK.
 */
package com.valrarel.appmemodi;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.valrarel.appmemodi.adapters.AdapterPaquetesContratados;
import com.valrarel.appmemodi.adapters.AdapterPaquetesDisponibles;
import com.valrarel.appmemodi.models.CatalogoPaquetes;
import com.valrarel.appmemodi.models.CatalogoSuscripciones;
import com.valrarel.appmemodi.models.Suscripcion;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class SuscripcionActivity extends AppCompatActivity {

    /**
     * Shared by LlenarLista and ObtenerSkuList; each one opens the default instance into this
     * field and closes it before returning.
     */
    Realm realm;

    /**
     * Built in EstablecerConexionBilling and passed to the adapter in onCreate, before the
     * asynchronous connection has finished.
     */
    private BillingClient billingClient;
    private List<Suscripcion> lstPaquetesContratados;
    private AdapterPaquetesDisponibles adapterPaquetesDisponibles;

    private ListView lvPaquetesDisponibles;
    private ListView lvPaquetesContratados;
    private List<String> lstTodosPaquetesDisponibles;
    /**
     * Filled by LlenarLista for the adapter; ObtenerSkuList later assigns a new list to this field
     * to collect the product ids.
     */
    private List<CatalogoPaquetes> lstPaquetesDisponibles;
    /**
     * Assigned only in the SKU query callback, so it is still null when the adapter is built in
     * onCreate; the adapter gets the details later through setLstSkuDetails.
     */
    private List<SkuDetails> lstSkuDetails;
    /**
     * Shown while billing connects, and dismissed on a failed setup, on the SKU response, or when
     * building the client throws.
     */
    private ProgressDialog progressDialog;
    private List<String> names;
    private RealmResults<Suscripcion> rrSuscripcion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try{
            super.onCreate(savedInstanceState);

            setContentView(R.layout.activity_suscripcion);

            lvPaquetesDisponibles = findViewById(R.id.lvPaquetesDisponibles);
            lvPaquetesContratados = findViewById(R.id.lvPaquetesContratados);

            lstPaquetesContratados = new ArrayList<>();
            lstPaquetesDisponibles = new ArrayList<>();
            lstTodosPaquetesDisponibles = new ArrayList<>();

            // Must run before the adapters are built, because it fills both lists that they
            // display.
            LlenarLista();

            // The connection is asynchronous, so the code below runs before any SKU details exist;
            // the query callback pushes them to the adapter later.
            EstablecerConexionBilling();

            adapterPaquetesDisponibles = new AdapterPaquetesDisponibles
                    (this, R.layout.listview_paquetes_catalogo, lstPaquetesDisponibles, billingClient, lstSkuDetails);
            lvPaquetesDisponibles.setAdapter(adapterPaquetesDisponibles);

            lvPaquetesDisponibles.deferNotifyDataSetChanged();

            ListAdapter disponibles = lvPaquetesDisponibles.getAdapter();

            // Measures every row with unspecified size and sums the heights, then adds one divider
            // between each pair of rows, so the list is tall enough to show every row. Example: 3
            // rows of 120 px with a 2 px divider give 360 + 2 × 2 = 364 px.
            int totalDisponibles = 0;
            for (int i = 0; i < disponibles.getCount(); i++) {
                View listItem = disponibles.getView(i, null, lvPaquetesDisponibles);
                listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                totalDisponibles += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params = lvPaquetesDisponibles.getLayoutParams();

            int altoLocal = totalDisponibles + (lvPaquetesDisponibles.getDividerHeight() * (disponibles.getCount() - 1));

            params.height = altoLocal;

            lvPaquetesDisponibles.setLayoutParams(params);

            AdapterPaquetesContratados adapterPaquetesContratados = new AdapterPaquetesContratados
                    (this, R.layout.listview_paquetes_contratados, lstPaquetesContratados);

            lvPaquetesContratados.setAdapter(adapterPaquetesContratados);

            ListAdapter contratados = lvPaquetesContratados.getAdapter();

            // Same full-height sizing as the available list, applied to the recorded
            // subscriptions.
            int total = 0;
            for (int i = 0; i < contratados.getCount(); i++) {
                View listItem = contratados.getView(i, null, lvPaquetesDisponibles);
                listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                total += listItem.getMeasuredHeight();
            }

            ViewGroup.LayoutParams params2 = lvPaquetesContratados.getLayoutParams();

            int altoTotal = total + (lvPaquetesContratados.getDividerHeight() * (contratados.getCount() - 1));

            params2.height = altoTotal;

            lvPaquetesContratados.setLayoutParams(params2);
        } catch (Exception e) {
            // Any setup failure is reported in a long toast, and the activity stays open with
            // whatever was built before the failure.
            Toast.makeText(this, "Error en activity suscripción: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds a modal dialog with only an OK button over the generic layout; a null title or
     * message is left out rather than set.
     */
    private void showAlertDialogGenerico(String titulo, String mensaje) {
        final AlertDialog dialog;
        try {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);
            if (titulo != null) {
                alert.setTitle(titulo);
            }
            if (mensaje != null) {
                alert.setMessage(mensaje);
            }

            alert.setView(LayoutInflater.from(this).inflate(R.layout.dialog_generico, null));
            alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            dialog = alert.create();

            // The dialog's button only exists once the dialog is shown, so its text color is set
            // in the show listener.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.rgb(121, 134, 203));
                }
            });

            // Touches outside the dialog do not close it.
            dialog.setCanceledOnTouchOutside(false);

            dialog.show();
        } catch (Exception e) {
            Toast.makeText(SuscripcionActivity.this, "Error" + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * For each package, and each catalog subscription with the same package id, scans every
     * Suscripcion row. A MENSUAL catalog row writes the monthly id, price, discount and contracted
     * flag onto the package, and an ANUAL row writes the annual ones. A flag is true only for a
     * row with the same package id, the matching type and VIGENTE status. With no Suscripcion rows
     * the inner loop never runs, and the packages keep their stored values.
     */
    private void LlenarLista() {

        try {
            realm = Realm.getDefaultInstance();
            final RealmResults<CatalogoPaquetes> paquetes = realm.where(CatalogoPaquetes.class).findAll();
            final RealmResults<CatalogoSuscripciones> suscripciones = realm.where(CatalogoSuscripciones.class).findAll();

            for (int i = 0; i < paquetes.size(); i++) {
                for (int j = 0; j < suscripciones.size(); j++) {
                    if (suscripciones.get(j).getIdPaquete() == paquetes.get(i).getIdPaquete()) {
                        realm.beginTransaction();
                        RealmResults<Suscripcion> suscripcions = realm.where(Suscripcion.class).findAll();
                        realm.commitTransaction();
                        for (int k = 0; k < suscripcions.size(); k++) {
                            Suscripcion suscripcionActual = suscripcions.get(k);
                            // Both flags start false again for each Suscripcion row.
                            boolean suscritoMensual = false;
                            boolean suscritoAnual = false;
                            if (suscripciones.get(j).getClPeriodoFacturacion().equals
                                    ("MENSUAL")) {
                                if (suscripcions.get(k).getIdPaquete() == paquetes.get(i).getIdPaquete()
                                        && suscripcionActual.getClTipoSuscripcion().equals("MENSUAL")
                                        && suscripcionActual.getClVigencia().equals("VIGENTE")) {
                                    suscritoMensual = true;
                                }

                                // Managed Realm objects can only be changed inside a write
                                // transaction, so each group of setters is wrapped in begin and
                                // commit.
                                realm.beginTransaction();
                                CatalogoPaquetes paquetesRealm = paquetes.get(i);
                                paquetesRealm.setIdSuscripcionMensual(suscripciones.get(j).getIdSuscripcion());
                                paquetesRealm.setMnPrecioMensualPaquete(suscripciones.get(j).getMnPrecio());
                                paquetesRealm.setFgPaqueteMensualContratado(suscritoMensual);
                                paquetesRealm.setPorcentajeDescuentoMensual(suscripciones.get(j).getNoPorgentajeDescuento());
                                realm.copyToRealmOrUpdate(paquetesRealm);
                                realm.commitTransaction();
                            }

                            if (suscripciones.get(j).getClPeriodoFacturacion().equals
                                    ("ANUAL")) {
                                if (suscripcions.get(k).getIdPaquete() == paquetes.get(i).getIdPaquete()
                                        && suscripcionActual.getClTipoSuscripcion().equals("ANUAL")
                                        && suscripcionActual.getClVigencia().equals("VIGENTE")) {
                                    suscritoAnual = true;
                                }

                                realm.beginTransaction();
                                CatalogoPaquetes paquetesRealm = paquetes.get(i);
                                paquetesRealm.setIdSuscripcionAnual(suscripciones.get(j).getIdSuscripcion());
                                paquetesRealm.setMnPrecioAnualPaquete(suscripciones.get(j).getMnPrecio());
                                paquetesRealm.setFgPaqueteAnualContratado(suscritoAnual);
                                paquetesRealm.setPorcentajeDescuentoAnual(suscripciones.get(j).getNoPorgentajeDescuento());
                                realm.copyToRealmOrUpdate(paquetesRealm);
                                realm.commitTransaction();
                            }
                        }
                    }
                }
            }

            // Queried again after the updates, so the list gets every package with its merged
            // prices and flags.
            RealmResults<CatalogoPaquetes> paquetesRealm = realm.where(CatalogoPaquetes.class).findAll();

            for (CatalogoPaquetes paquete : paquetesRealm) {
                lstPaquetesDisponibles.add(paquete);
            }

            // Every stored Suscripcion row is listed as contracted, whatever its vigencia.
            rrSuscripcion = realm.where(Suscripcion.class).findAll();

            for (int i = 0; i < rrSuscripcion.size(); i++) {
                Suscripcion suscripcion = rrSuscripcion.get(i);
                lstPaquetesContratados.add(suscripcion);
            }

            realm.close();
        } catch (Exception e) {
            // If a failure happens during a write, the open transaction is committed rather than
            // cancelled, which keeps any setters that already ran, and then the instance is
            // closed.
            if (realm.isInTransaction()) {
                realm.commitTransaction();
            }
            realm.close();
            Toast.makeText(this, "Error: " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Used by both the back key and the home button, so every exit returns RESULT_OK with an empty
     * intent.
     */
    private void RegresarMenuPrincipal() {
        setResult(RESULT_OK, new Intent());
        finish();
    }

    private void EstablecerConexionBilling() {
        try {
            progressDialog = new ProgressDialog(SuscripcionActivity.this, R.style.AppCompatAlertDialogStyle);
            progressDialog.setMessage("Validando permiso para compras integradas...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();

            billingClient = BillingClient
                    .newBuilder(SuscripcionActivity.this)
                    .enablePendingPurchases()
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
                            // Only a successful update that has a purchase list reaches the loop;
                            // other response codes are ignored.
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && list != null) {
                                for (Purchase purchase : list) {
                                }
                            }
                        }
                    }).build();

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    // On OK, the flow moves to the SKU query, whose callback dismisses the
                    // progress dialog. Any other code dismisses it now, and no details are loaded.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // The BillingClient is ready.
                        ObtenerSkuList();
                    } else {
                        progressDialog.dismiss();
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                }
            });

        } catch (Exception e) {
            progressDialog.dismiss();
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reloads the packages into a new list and collects two ids per package, the annual id and
     * then the monthly id, so two packages give a list of four ids. These ids are the values that
     * LlenarLista copied from the catalog rows, and the query asks for subscription products.
     */
    private void ObtenerSkuList() {
        List<String> skuList = new ArrayList<>();

        realm = Realm.getDefaultInstance();

        realm.beginTransaction();

        RealmResults<CatalogoPaquetes> paquetes = realm.where(CatalogoPaquetes.class).findAll();

        lstPaquetesDisponibles = new ArrayList<>();

        for (CatalogoPaquetes paquete : paquetes) {
            lstPaquetesDisponibles.add(paquete);
        }

        for (int i = 0; i < lstPaquetesDisponibles.size(); i++) {
            skuList.add(lstPaquetesDisponibles.get(i).getIdSuscripcionAnual());
            skuList.add(lstPaquetesDisponibles.get(i).getIdSuscripcionMensual());
        }

        realm.commitTransaction();

        realm.close();

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);

        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        // Process the result.
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            // On success the details are stored and forwarded to the adapter. On
                            // failure the adapter keeps what it had. The dialog is dismissed in
                            // both cases.
                            lstSkuDetails = skuDetailsList;

                            adapterPaquetesDisponibles.setLstSkuDetails(lstSkuDetails);
                        }

                        progressDialog.dismiss();
                    }
                });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // android.R.id.home is the action bar's up button, which is handled the same way as the
        // back key.
        if (id == android.R.id.home) {
            RegresarMenuPrincipal();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        RegresarMenuPrincipal();
    }

}
