package com.valrarel.appmemodi;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.valrarel.appmemodi.adapters.AdapterTarjetasPantallaPrincipal;
import com.valrarel.appmemodi.models.ConsultaEnFragment;
import com.valrarel.appmemodi.models.PaquetePorUsuario;
import com.valrarel.appmemodi.models.Suscripcion;
import com.valrarel.appmemodi.models.TarjetasDelDia;
import com.valrarel.appmemodi.models.Usuario;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the success and error listener of every Volley request it queues, so a single onResponse
 * must tell the request types apart through TipoConsultaServicio.
 */
public class Fragment_Principal extends Fragment implements Response.Listener<JSONObject>, Response.ErrorListener{
    private ProgressDialog progressDialog;
    private TextView txtBienvenido, lblMensajePrincipal, lblTarjetasPendientes;
    private Button btnEstudiar;
    private View view;
    private Common cm;
    /**
     * Unmanaged copies of the stored packages, each filled with card counts and flags; it backs
     * the list adapter, and item positions index into it.
     */
    private List<PaquetePorUsuario> lstPaquetesPorUsuario;
    private ListView listViewPaquetesInfo;
    private List<TarjetasDelDia> lstTarjetasNuevas;
    /**
     * Holds managed Realm objects, so its entries are only readable while the Realm instance they
     * came from is open.
     */
    private List<Suscripcion> lstSuscripciones;
    /**
     * Read from the fragment arguments and passed to EstablecerMensajePrincipal; a value of 1
     * selects the red account-blocked notice.
     */
    private int bloqueoPorActivacion;
    /**
     * TipoConsultaServicio is set just before each request is queued and is read by onResponse to
     * choose the parser; _accionReconocerAccion becomes "ACTUALIZA" when a tap re-verifies a
     * still-valid paid subscription, which makes the billing check acknowledge instead of posting
     * a renewal.
     */
    private String nombre, clUsuario, TipoConsultaServicio ="", _accionReconocerAccion = "";
    /**
     * estatusUsuario is replaced by the stored user's status in onCreateView and again by each CU
     * response. _idPaquete carries the tapped package id across asynchronous steps; 0 means no
     * package is waiting to be opened.
     */
    private int estatusUsuario, _idPaquete = 0;
    private RequestQueue rq;
    private JsonRequest jrq;
    /**
     * Opened in onCreateView and closed in onDestroyView; the response handlers write through it,
     * and some methods reassign it to a fresh default instance.
     */
    private Realm realm;
    private RealmResults<PaquetePorUsuario> rrPaquetesPorUsuario;
    private RealmResults<Usuario> rrUsuario;
    private RealmResults<TarjetasDelDia> rrTarjetasDelDia;
    private RealmResults<Suscripcion> rrSuscripciones;
    private RealmResults<ConsultaEnFragment> rrConsultaEnFragment;
    /**
     * Recreated on every billing check; its purchase-update listener is empty, so only the query
     * and the acknowledgement results are acted on.
     */
    private BillingClient billingClient;

    public Fragment_Principal() {
    }

    /**
     * Requires arguments to be set, since bundle is dereferenced without a null check. The welcome
     * text uses only the first word of the name: "Ana Luisa Pérez" gives "Hola, Ana", and a name
     * with no space is used whole.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle bundle = this.getArguments();
        nombre= bundle.getString("nombre", "N/A");
        clUsuario = bundle.getString("usuario", "N/A");
        estatusUsuario = bundle.getInt("estatus", -1);
        bloqueoPorActivacion = bundle.getInt("bloqueoPorActivacion", 0);

        view = inflater.inflate(R.layout.fragment_principal_, container, false);
        // This default instance is kept in the field for the rest of the view's life; the second
        // getDefaultInstance below is closed right away, and Realm counts references per thread,
        // so this one stays open.
        realm = Realm.getDefaultInstance();
        cm = new Common();
        txtBienvenido = view.findViewById(R.id.txtInicio);
        int primerEspacio = nombre.indexOf(" ");
        String nombreUsuario = "Hola, " + (primerEspacio < 0 ? nombre : nombre.substring(0, primerEspacio));
        txtBienvenido.setText(nombreUsuario);
        progressDialog = new ProgressDialog(getContext(), R.style.AppCompatAlertDialogStyle);
        lstPaquetesPorUsuario = new ArrayList<>();
        lstSuscripciones = new ArrayList<>();
        lstTarjetasNuevas = new ArrayList<>();
        // Defaults to false when no ConsultaEnFragment row exists, so only a stored true forces
        // the server refresh; the OT response sets the row back to false once cards were
        // downloaded.
        Boolean esConsultaEnFragment = false;

        if(realm.where(ConsultaEnFragment.class).count() > 0){
            rrConsultaEnFragment = realm.where(ConsultaEnFragment.class).findAll();
            esConsultaEnFragment = rrConsultaEnFragment.get(0).isConsultaEnFragment();
        }
        realm = Realm.getDefaultInstance();
        RealmResults<Usuario> rrUsuario = realm.where(Usuario.class).findAll();
        // The stored user's status wins over the "estatus" argument read above; get(0) needs at
        // least one Usuario row, otherwise this throws.
        estatusUsuario = rrUsuario.get(0).getEstatus();
        realm.close();

        //Si es consulta desde el fragment entonces consulto los paquetes en el servicio primero
        if(estatusUsuario != 1 && !esConsultaEnFragment) { //No es estatus de activado manejo el flujo normal
            // Local-only path: status other than 1 and no pending refresh flag, so packages, cards
            // and subscriptions are read from Realm with no network call.
            ObtenerListasTarjetasSuscripciones();
            EstablecerTarjetasPendientes(clUsuario, view);
            EstablecerMensajePrincipal(estatusUsuario, bloqueoPorActivacion, view);
        } else {  //es estatus de activado, consulto su configuración antes que todo para permitir empezar a estudiar
            // Status 1 or a refresh flag: the list is drawn only after the OCP, OT and OS
            // responses have replaced the local tables.
            consultarPaquetesServicio();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Closes the instance opened in onCreateView; the response handlers use it until then.
        realm.close();
        super.onDestroyView();
    }

    /**
     * Status other than 1 collapses the notice to zero height and hides it; status 1 shows a red,
     * bold 15sp blocking notice when bloqueoPorActivacion is 1, and a plain reminder otherwise.
     */
    private void EstablecerMensajePrincipal(int estatusUsuario, int bloqueoPorActivacion, View view) {
        if(estatusUsuario != 1) {
            lblMensajePrincipal = view.findViewById(R.id.lblMensajePrincipal);
            lblMensajePrincipal.setHeight(0);
            lblMensajePrincipal.setVisibility(View.INVISIBLE);
        } else {
            if(bloqueoPorActivacion == 1) {
                lblMensajePrincipal = view.findViewById(R.id.lblMensajePrincipal);
                lblMensajePrincipal.setText("Para poder seguir usando tu cuenta por favor activala con el correo que te enviamos. " +
                        "Si no te ha llegado, ve al menú -> Configuracion -> Reenviar correo de confirmación");
                lblMensajePrincipal.setVisibility(View.VISIBLE);
                lblMensajePrincipal.setTextColor(Color.RED);
                lblMensajePrincipal.setTypeface(null, Typeface.BOLD);
                lblMensajePrincipal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            } else {
                lblMensajePrincipal = view.findViewById(R.id.lblMensajePrincipal);
                lblMensajePrincipal.setText("Recuerda activar tu cuenta con el correo que te enviamos. " +
                        "Si no te ha llegado, ve a Menú -> Ajustes -> Reenviar correo de confirmación");
                lblMensajePrincipal.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Binds the package list to the adapter, sizes the ListView to fit every row so it does not
     * scroll on its own, and installs the tap handler that gates studying. The usuario parameter
     * is not read.
     */
    private void EstablecerTarjetasPendientes(String usuario, View view) {
        listViewPaquetesInfo = view.findViewById(R.id.listTarjetasPendientes);
        AdapterTarjetasPantallaPrincipal adp = new AdapterTarjetasPantallaPrincipal(
                this.getContext(), R.layout.listview_tarjetas_pendientes, lstPaquetesPorUsuario);
        //LAS SIGUIENTES INSTRUCCIONES HACEN EXPANDIBLE EL LISTVIEW
        listViewPaquetesInfo.setAdapter(adp);
        // Each row is inflated and measured with an UNSPECIFIED spec to get its natural height;
        // the sum then becomes the ListView's fixed height in pixels.
        ListAdapter myListAdapter = listViewPaquetesInfo.getAdapter();
        int totalHeight = 0;
        // Extra pixels added to the summed row heights; it is a raw pixel count, so its visual
        // size varies with screen density.
        int desplazamiento= 135; //Alto adicional fijo del listview

        for (int i = 0; i < myListAdapter.getCount(); i++) {
            View listItem = myListAdapter.getView(i, null, listViewPaquetesInfo);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams params = listViewPaquetesInfo.getLayoutParams();
        // Example: three rows of 100 px and a 2 px divider give 300 + 135 + 2 * 2 = 439 px. With
        // no rows the divider term is -1 divider, giving 135 - 2 = 133 px.
        params.height = totalHeight + desplazamiento  + (listViewPaquetesInfo.getDividerHeight() * (myListAdapter.getCount() - 1));
        listViewPaquetesInfo.setLayoutParams(params);

        //Al elegir un paquete reviso su configuración y suscripción antes de estudiar
        listViewPaquetesInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Any exception thrown while checking the tapped package ends as a toast, so a
                // failed check leaves the list usable.
                try {
                    Date fecha = new Date(System.currentTimeMillis());
                    // The stored user is read again on each tap because a CU response may have
                    // replaced it since the list was built.
                    realm = Realm.getDefaultInstance();
                    realm.beginTransaction();
                    RealmResults<Usuario> usuario = realm.where(Usuario.class).findAll();
                    realm.commitTransaction();
                    int bloquePorActivacion = usuario.get(0).getBloquePorActivacion();
                    realm.close();
                    // A blocked account does not start studying directly: the package id is parked
                    // in _idPaquete and ConsultaUsuario asks the server again, and the CU response
                    // opens the package only if the block is gone.
                    if (bloquePorActivacion == 1) {
                        _idPaquete = lstPaquetesPorUsuario.get(position).getIdPaquete();
                        ConsultaUsuario();
                    } else {
                        // A package with no last-query date was flagged at load time as lacking
                        // setup, so the missing-configuration dialog is shown instead of checking
                        // subscriptions.
                        int idPaquete = lstPaquetesPorUsuario.get(position).getIdPaquete();
                        boolean tienePagoValido = false;
                        Date feIni = new Date(System.currentTimeMillis());
                        Date feFin = new Date(System.currentTimeMillis());

                        //Llamado si hubo un error en la configuracion del paquete
                        if(lstPaquetesPorUsuario.get(position).getFeUltimaConsultaTarjetasNuevas() == null){
                            //lanza el error por configuración faltante
                            showAlertDialogMensaje("Configuracion faltante", "Te faltan algunas configuraciones para empezar a estudiar " +
                                    "este paquete. Ve a preferencias de estudio y configura lo necesario.",  "SIN_CONF_PAQUETE");
                        } else {
                            for (int i = 0; i < lstSuscripciones.size(); i++) {
                                // A subscription is current only when now lies strictly between
                                // its start and end: with 1 Jan to 31 Jan, a tap on 15 Jan counts,
                                // and one exactly at either bound does not.
                                Boolean esSuscripcionVigente = false;
                                feIni = lstSuscripciones.get(i).getFeInicio();
                                feFin = lstSuscripciones.get(i).getFeFin();
                                //pregunto si la fecha actual esta dentro de la vigencia de esa suscripción
                                if (fecha.before(feFin) && fecha.after(feIni)) {
                                    esSuscripcionVigente = true;
                                }

                                //Si la suscripcion del paquete esta vigente tiene pago valido
                                if (lstSuscripciones.get(i).getIdPaquete() == idPaquete && esSuscripcionVigente) {
                                    // Setting i to the list size ends the loop at the first
                                    // current subscription of this package, so later entries
                                    // cannot reset the flag.
                                    tienePagoValido = true;
                                    feIni = lstSuscripciones.get(i).getFeInicio();
                                    i = lstSuscripciones.size(); //si lo econtro salgo del loop
                                }
                                else{
                                    //si la suscripcion no esta vigente y no es de prueba, debo validarla con google antes de continuar
                                    if(lstSuscripciones.get(i).getIdPaquete() == idPaquete && !esSuscripcionVigente
                                            && !lstSuscripciones.get(i).getClTipoSuscripcion().equals("PBA"))
                                    {
                                        // A lapsed paid (non-"PBA") subscription of this package
                                        // hands the decision to the billing check and returns, so
                                        // nothing below runs for this tap; _idPaquete keeps the
                                        // package id for that check.
                                        String tokenCompra = lstSuscripciones.get(i).getTokenCompra();
                                        _idPaquete = lstSuscripciones.get(i).getIdPaquete();
                                        String tipoSuscripcion = lstSuscripciones.get(i).getClTipoSuscripcion();
                                        Date feInicioSuscripcion = lstSuscripciones.get(i).getFeInicio();
                                        Date feFinSuscripcion = lstSuscripciones.get(i).getFeFin();
                                        int noDiasPeriodoGracia = lstSuscripciones.get(i).getNoDiasProrroga();
                                        _idPaquete = lstPaquetesPorUsuario.get(position).getIdPaquete();
                                        String idCSuscripcion = lstSuscripciones.get(i).getIdCSuscripcion();
                                        ConsultarSuscripcionGoogle(tokenCompra, tipoSuscripcion, feInicioSuscripcion, feFinSuscripcion, noDiasPeriodoGracia, idCSuscripcion);
                                        return;
                                    }
                                    else //La prueba del paquete no esta vigente
                                    if(lstSuscripciones.get(i).getIdPaquete() == idPaquete) {
                                        // A lapsed trial only clears the flag; the loop goes on,
                                        // so a later current subscription of the same package
                                        // still sets it true.
                                        tienePagoValido = false; //hay que lanzar mensaje de que no hay suscripcion
                                    }
                                }
                            }

                            // Reached with no valid payment when the package has no subscription
                            // at all or only lapsed trials, which leads to the expired dialog.
                            if(tienePagoValido)
                            {
                                String tipoSuscripcion = "";
                                String tokenCompra = "";
                                String idCSuscripcion = "";
                                Date feIniSuscripcionGoogle = new Date(System.currentTimeMillis());
                                Date feFinSuscripcionGoogle = new Date(System.currentTimeMillis());
                                int noDiasProrroga = 0;
                                Boolean compraGoogleValidada = false;

                                // The loop does not stop at a match, so when a package has several
                                // paid subscriptions the values of the last one in list order are
                                // used.
                                for (int i = 0; i < lstSuscripciones.size(); i++) {
                                    if (lstSuscripciones.get(i).getIdPaquete() == idPaquete &&
                                            !lstSuscripciones.get(i).getClTipoSuscripcion().equals("PBA")) {
                                        tokenCompra = lstSuscripciones.get(i).getTokenCompra();
                                        tipoSuscripcion = lstSuscripciones.get(i).getClTipoSuscripcion();
                                        feIniSuscripcionGoogle = lstSuscripciones.get(i).getFeInicio();
                                        feFinSuscripcionGoogle = lstSuscripciones.get(i).getFeFin();
                                        noDiasProrroga = lstSuscripciones.get(i).getNoDiasProrroga();
                                        compraGoogleValidada = lstSuscripciones.get(i).isFgCompraValidada();
                                        idCSuscripcion = lstSuscripciones.get(i).getIdCSuscripcion();
                                    }
                                }

                                // A paid subscription with a token that the server has not marked
                                // validated is re-checked against Play Billing with the ACTUALIZA
                                // action, which acknowledges rather than posts a renewal.
                                if (!tokenCompra.equals("") && !compraGoogleValidada) {
                                    _accionReconocerAccion = "ACTUALIZA";
                                    ConsultarSuscripcionGoogle(tokenCompra, tipoSuscripcion, feIniSuscripcionGoogle, feFinSuscripcionGoogle,
                                                               noDiasProrroga, idCSuscripcion);
                                }

                                // Runs right after the billing check is started, without waiting
                                // for it, so the study screen opens on local data alone.
                                LlamarActivityEstudiar(lstPaquetesPorUsuario.get(position).getIdPaquete());
                            }
                            else //La suscripcion o prueba del paquete, vencio
                            {
                                showAlertDialogMensaje("Suscripción vencida", "La suscripción o prueba ha vencido. Para adquirir una nueva ve a Ajustes. " +
                                        "Tu pago nos permite mantener los servidores web, dar soporte, actualizar la información, hacer revisión de literatura y código. Si tienes problemas contacta a soporte@ayuda.example",  "SUSC_VENCIDA");
                            }
                        }
                    }
                } catch (Exception e) {
                    Toast.makeText(getContext(), "Error clic: listViewPaquetesInfo.onClic" + e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void ReconocerCompraServicio() {
    }

    /**
     * Acknowledges a purchased (state 1) purchase that has not been acknowledged yet; the listener
     * only reacts to response code 0, the billing library's OK. An already acknowledged or not
     * purchased purchase shows its token in an error dialog instead.
     */
    private void ConfirmarCompra(Purchase purchase) {
        try {
            AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener = new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                    if(billingResult.getResponseCode() == 0){
                        ReconocerCompraServicio();
                    }
                }
            };

            if(purchase.getPurchaseState() == 1) { //compra realizada
                //reconozco la compra si aun no esta reconocida
                if(!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    // Asynchronous: the result arrives later in the listener above, after this
                    // method has returned.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                } else {
                    showAlertDialogMensaje("Error", "Por favor guarda este token y " +
                            "contacta a soporte para resolver el detalle de tu compra. " +
                            purchase.getPurchaseToken(), "NONE");
                }
            } else if(purchase.getPurchaseState() != 1) {
                showAlertDialogMensaje("Error", "Compra no concretada" +
                        purchase.getPurchaseToken(), "NONE");
            }
        } catch (Exception ex){
            Toast.makeText(getContext(), "Error al confirmar compra: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fills the three lists from Realm inside a transaction that only reads. Entries are appended
     * and never cleared, so the lists hold what every call so far has added. Each package copy
     * gets card counts and two flags: missing setup when it has no last-query date, and expired
     * subscription.
     */
    private void ObtenerListasTarjetasSuscripciones() {
        realm.beginTransaction();
        try{
            if(realm.where(Suscripcion.class).count() > 0){
                rrSuscripciones = realm.where(Suscripcion.class).findAll();
                // The loop bound re-runs a count query each round; it equals the size of the
                // results fetched just above because nothing writes inside this transaction.
                for(int j = 0; j < realm.where(Suscripcion.class).count(); j++){
                    Suscripcion susc = rrSuscripciones.get(j);
                    lstSuscripciones.add(susc);
                }
            }

            if(realm.where(TarjetasDelDia.class).count() > 0){
                rrTarjetasDelDia = realm.where(TarjetasDelDia.class).findAll();
                for(int k = 0; k < realm.where(TarjetasDelDia.class).count(); k++){
                    TarjetasDelDia tarjetaDelDia = rrTarjetasDelDia.get(k);
                    lstTarjetasNuevas.add(tarjetaDelDia);
                }
            }

            //Hago el llenado de la lista de paquetes con los contadores
            rrPaquetesPorUsuario = realm.where(PaquetePorUsuario.class).findAll();
            // Packages are copied into new unmanaged objects so the counts and flags set below are
            // not written to the database.
            if(rrPaquetesPorUsuario.size() > 0) {
                for (int i = 0; i < realm.where(PaquetePorUsuario.class).count(); i++) {
                    PaquetePorUsuario paquete = new PaquetePorUsuario();
                    paquete.setDescripcionDelPaquete(rrPaquetesPorUsuario.get(i).getDescripcionDelPaquete());
                    paquete.setNmPaquete(rrPaquetesPorUsuario.get(i).getNmPaquete());
                    paquete.setIdPaquete(rrPaquetesPorUsuario.get(i).getIdPaquete());
                    paquete.setFeUltimaConsultaTarjetasNuevas(rrPaquetesPorUsuario.get(i).getFeUltimaConsultaTarjetasNuevas());
                    paquete.setClPaquete(rrPaquetesPorUsuario.get(i).getClPaquete());
                    // Counts this package's cards by type: for package 7 with cards of types
                    // NUEVA, NUEVA and VISTA it gets 2 new and 1 viewed. Any other type is counted
                    // in neither.
                    int tarjetasVistas = 0, tarjetasNuevas = 0;
                    //Se hace el cálculo manual de las tarjetas con los datos locales
                    for (int j = 0; j < lstTarjetasNuevas.size(); j++) {
                        if (paquete.getIdPaquete() == (lstTarjetasNuevas.get(j).getIdPaquete())) {
                            String tipoTarjeta = lstTarjetasNuevas.get(j).getTipoTarjeta();
                            if (tipoTarjeta.equals("NUEVA")) {
                                tarjetasNuevas++;
                            } else if (tipoTarjeta.equals("VISTA")) {
                                tarjetasVistas++;
                            }
                        }
                    }
                    paquete.setNoTarjetasVistas(tarjetasVistas);
                    paquete.setNoTarjetasNuevas(tarjetasNuevas);

                    if(paquete.getFeUltimaConsultaTarjetasNuevas() == null){
                        paquete.setPaqueteSinConfiguracionInicial(true);
                    }

                    // With several subscriptions for one package, the expired flag of the last one
                    // in list order is kept.
                    for (int indice = 0; indice < lstSuscripciones.size(); indice++) {
                        //Lleno la bandera de suscripcion vencida del paquete para mostrarlo en la vista del fragment del paquete
                        if (paquete.getIdPaquete() == lstSuscripciones.get(indice).getIdPaquete()) {
                            paquete.setSuscripcionVencida(lstSuscripciones.get(indice).isSuscripcionVencida());
                        }
                    }
                    lstPaquetesPorUsuario.add(paquete);
                }
            }
            realm.commitTransaction();
        }
        catch (Exception ex){
            // The transaction is committed in the error path as well, so the Realm does not stay
            // in a write transaction after a failure.
            realm.commitTransaction();
            Toast.makeText(getContext(), "Favor de ingresar su correo", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The request goes through the host activity, so the result with request code 1 is delivered
     * to the activity, not to this fragment; SINGLE_TOP reuses a study activity already on top of
     * the stack.
     */
    private void LlamarActivityEstudiar(int idPaquete) {
        Intent intent = new Intent(getContext(), EstudiarActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("paquete", idPaquete);
        getActivity().startActivityForResult(intent, 1);
    }

    /**
     * First step of the server chain. The progress dialog shown here stays open through the OT and
     * OS requests and is dismissed by a later response, by an error, or by an offline fallback.
     */
    private void consultarPaquetesServicio(){
        TipoConsultaServicio = "OCP"; //Obtiene la configuración del usuario

        progressDialog.setMessage("Consultando tarjetas, esto puede tardar algunos segundos...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        if(Utilities.isOnline(getContext())){
            try {
                // The user key is concatenated as is, without URL encoding.
                String url = cm.linkConfiguracion + "?accion=" + TipoConsultaServicio + "&usuario=" + clUsuario;
                jrq = new JsonObjectRequest(Request.Method.GET, url, null, this, this);
                rq = Utilities.obtenerColaPeticiones(getContext());
                rq.add(jrq);
            }
            catch (Exception ex) {
                Toast.makeText(getContext(),"Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            // Offline fallback: the same local-only drawing as in onCreateView, so the screen
            // still shows whatever the last sync stored.
            progressDialog.dismiss();
            Toast.makeText(getContext(),"No se detectó conexión a internet, verifica por favor.",  Toast.LENGTH_LONG).show();
            ObtenerListasTarjetasSuscripciones(); //lleno de datos el fragment usando la base local
            EstablecerTarjetasPendientes(clUsuario, view);
            EstablecerMensajePrincipal(estatusUsuario, bloqueoPorActivacion, view);
        }
    }

    /**
     * Second step, queued from the OCP response. It uses a custom timeout from Common, while the
     * other requests keep Volley's default policy.
     */
    private void consultarTarjetasServicio() {
        TipoConsultaServicio = "OT"; //Obtiene las tarjetas nuevas de un paquete del usuario
        if(Utilities.isOnline(getContext())) {
            try {
                String url = cm.linkTarjetas + "?usuario=" + clUsuario + "&accion=" + TipoConsultaServicio;
                jrq = new JsonObjectRequest(Request.Method.GET, url, null, this, this);
                // Retry count and backoff keep Volley's defaults; only the per-attempt timeout
                // changes.
                jrq.setRetryPolicy(new DefaultRetryPolicy(Common.MY_DEFAULT_TIMEOUT,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
                rq = Utilities.obtenerColaPeticiones(getContext());
                rq.add(jrq);
            }
            catch (Exception ex) {
                Toast.makeText(getContext(),"Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(getContext(),"No se detectó conexión a internet, verifica por favor.",  Toast.LENGTH_LONG).show();
            progressDialog.dismiss();
        }
    }

    /**
     * Shows a modal dialog with one "Cerrar" button. The tipo tag decides what closing does:
     * WARNING_CONFIRMAR_COMPRA and ACT_METODO_PAGO open the package in _idPaquete, and every other
     * tag only closes.
     */
    private void showAlertDialogMensaje(String title, String message, final String tipo) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            // A null title or message is simply left out of the dialog.
            if (title != null) builder.setTitle(title);
            if (message != null) builder.setMessage(message);
            builder.setView(LayoutInflater.from(getContext()).inflate(R.layout.dialog_generico, null));

            builder.setNegativeButton("Cerrar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();

                    if(tipo.equals("WARNING_CONFIRMAR_COMPRA")){
                        LlamarActivityEstudiar(_idPaquete);
                        _idPaquete = 0;
                    } else if(tipo.equals("ACT_METODO_PAGO")){
                        // Reads _idPaquete when the button is pressed, not when the dialog was
                        // built, and, unlike the branch above, leaves the field unchanged.
                        LlamarActivityEstudiar(_idPaquete);
                    }
                }
            });
            final AlertDialog dialog = builder.create();
            // The button only exists once the dialog is shown, so its text colour is set in the
            // show listener.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                            .setTextColor(Color.BLACK);
                }
            });
            // Only touches outside are blocked; the back key can still cancel the dialog, in which
            // case the Cerrar action above does not run.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        } catch (Exception e){
            Toast.makeText(getContext(), "Error" + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Third step, queued from the OT response. It does no connectivity check and shows no dialog
     * of its own, relying on the one shown for OCP.
     */
    private void consultarSuscripcionesServicio(){
        try{
            TipoConsultaServicio = "OS";
            String url = cm.linkTarjetas + "?usuario=" + clUsuario + "&accion=OS" ;
            jrq = new JsonObjectRequest(Request.Method.GET, url, null, this, this);
            rq = Utilities.obtenerColaPeticiones(getContext());
            rq.add(jrq);
        }
        catch (Exception ex){
            Toast.makeText(getContext(),"Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the login service for the current user record, sending the stored user name and
     * password as query parameters. An empty user table makes get(0) throw, which dismisses the
     * dialog and shows a toast.
     */
    private void ConsultaUsuario(){
        TipoConsultaServicio = "CU";
        progressDialog.setMessage("Consultando estatus de activacion.");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        try{
            realm.beginTransaction();
            rrUsuario = realm.where(Usuario.class).findAll();
            realm.commitTransaction();

            // The rows are read inside a transaction only to take a snapshot; nothing is written.
            String usuario = rrUsuario.get(0).getUsuario();
            String password = rrUsuario.get(0).getContraeña();
            String url = cm.linkLogin + "?user=" + usuario + "&accion=" + "CU" + "&pwd=" + password;

            jrq = new JsonObjectRequest(Request.Method.GET, url, null, this, this);
            rq = Utilities.obtenerColaPeticiones(getContext());
            rq.add(jrq);
        } catch (Exception ex){
            progressDialog.dismiss();
            Toast.makeText(getContext(), "Error: " + ex.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Compares the stored subscription with Play Billing's live subscription purchases. It matches
     * by purchase token or by first SKU, then either acknowledges, posts a renewal, or explains a
     * pending, unpaid or cancelled subscription. Everything happens asynchronously in the
     * connection callback.
     */
    private void ConsultarSuscripcionGoogle(final String tokenCompra, final String clTipoSuscripcion,
                                            final Date feInicioSuscripcion, final Date feFinSuscripcion,
                                            final int noDiasPeriodoGracia, final String clIdSuscripcion) {
        //metodo para verificar si la susc esta vencida, o si tiene metodo de pago actualizado
        try {
            // Taken once when the check starts and compared later, inside the callback, against
            // the grace-period deadlines.
            Date feHoy = new Date(System.currentTimeMillis());

            progressDialog.setMessage("Actualizando el estatus de tu nuevo ciclo de suscripción");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
            // A new client is built on each call; pending purchases are enabled, so purchases in
            // the pending state can appear in the query below.
            billingClient = BillingClient.newBuilder(getContext())
                    .enablePendingPurchases()
                    .setListener(new PurchasesUpdatedListener() {
                        @Override
                        public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                                       @Nullable List<Purchase> purchases) {
                        }
                    }).build();

            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                    int conResponseCode = billingResult.getResponseCode();

                    // Only an OK setup queries purchases; BILLING_UNAVAILABLE and SERVICE_TIMEOUT
                    // show a dialog, and any other code only dismisses the progress dialog.
                    if(billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        // queryPurchases returns the subscriptions cached on the device
                        // synchronously, without another callback.
                        Purchase.PurchasesResult queryPurchase = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                        List<Purchase> listaPurchases = queryPurchase.getPurchasesList();
                        // The hard deadline is end date plus grace days plus 30 fixed days: an end
                        // of 1 March with 3 grace days gives 4 March, then 3 April.
                        long milisegundosFeFinMasDiasProrroga = feFinSuscripcion.getTime() + TimeUnit.DAYS.toMillis(noDiasPeriodoGracia);
                        long milisegundosFeFinMasDiasProrrogaMas30Fijos = milisegundosFeFinMasDiasProrroga + TimeUnit.DAYS.toMillis(30);
                        Date feFinMasProrroga30 = new Date(milisegundosFeFinMasDiasProrrogaMas30Fijos);


                        // No subscription purchase on the device at all is treated as expired; the
                        // "NONW" tag attaches no action to the button.
                        if(listaPurchases.size() == 0){
                            showAlertDialogMensaje("Suscripción vencida", "La suscripción o prueba ha vencido. " +
                                    "Para adquirir una nueva ve a Ajustes. " +
                                    "Tu pago nos permite mantener los servidores web, dar soporte, " +
                                    "actualizar la información, hacer revisión de literatura y código.", "NONW");
                        } else {

                            // Stays true only when no purchase matches by token or by first SKU;
                            // that case is judged against the 30-day deadline below.
                            Boolean sinResultados = true;
                            for (Purchase purchase : listaPurchases) {
                                String purchaseToken = purchase.getPurchaseToken();
                                List<String> lstIds = purchase.getSkus();
                                // A purchase without SKUs matches only by token, since an empty
                                // string is compared with the subscription id.
                                String idSuscripcion = lstIds.size() > 0 ? lstIds.get(0) : "";

                                //Reviso que sea igual al token o a la suscripcion de esta pantalla
                                if ( tokenCompra.equals(purchaseToken) || clIdSuscripcion.equals(idSuscripcion)) {
                                    sinResultados = false;
                                    //verifico que este valida
                                    boolean isAutoRenewing = purchase.isAutoRenewing();
                                    // A matched purchase that no longer renews automatically is
                                    // reported as no subscription, whatever its purchase state.
                                    if(!isAutoRenewing){
                                        showAlertDialogMensaje("Sin suscripción", "No tienes una suscripción activa para este paquete", "SIN_SUSCRIPCION");
                                    } else {
                                        // State 1 is the library's PURCHASED value. With ACTUALIZA
                                        // an unacknowledged purchase is acknowledged; without it,
                                        // the renewal is posted to the server, and both can happen
                                        // only in the first case.
                                        if(purchase.getPurchaseState() == 1 && isAutoRenewing ) { //la suscripcion esta comprada
                                            //reconozco la compra si es una actualizacion
                                            if(!purchase.isAcknowledged() && _accionReconocerAccion == "ACTUALIZA") {
                                                ConfirmarCompra(purchase);
                                            }

                                            //notifico al servicio que debe crear la nueva entrada
                                            //en suscripciones, si y solo si no es una actualizacion
                                            if(!_accionReconocerAccion.equals("ACTUALIZA")) {
                                                // The request URL is built right here and captures
                                                // _idPaquete before the reset at the end of this
                                                // callback.
                                                guardarSuscripcionRenovacionServicio(purchase, clTipoSuscripcion);
                                            }
                                        }
                                        if(purchase.getPurchaseState() == 2 && isAutoRenewing) {
                                            //obtengo la fecha limite de uso sumando los dias de prorroga
                                            long feFinMasPeriodoGracia = feFinSuscripcion.getTime() + TimeUnit.DAYS.toMillis(noDiasPeriodoGracia);
                                            // State 2, PENDING, is allowed only until end date
                                            // plus grace days: an end of 1 March with 3 grace days
                                            // still allows use on 3 March.
                                            Date fechaLimiteUso = new Date(feFinMasPeriodoGracia);

                                            if(feHoy.before(fechaLimiteUso)){
                                                showAlertDialogMensaje( "Problemas con metodo de pago",
                                                        "Parece que hay un probelma con tu método de pago, ve a la Tienda de Google - " +
                                                                "Suscripciones, y actualízalo antes de que se cancele automáticamente. " +
                                                                "Podrás seguir estudiando por un tiempo mientras actualizas el método de pago",
                                                        "ACT_METODO_PAGO");
                                                // Cleared right after the dialog is built, so its
                                                // ACT_METODO_PAGO button later sees the cleared
                                                // value.
                                                _idPaquete = 0;
                                            } else {
                                                showAlertDialogMensaje("Suscripción cancelada", "Tu suscripción se canceló automáticamente. " +
                                                                "Ve a Ajustes -> Suscripciones y adquiere una nueva para poder seguir estudiando con Valrarel",
                                                        "ACT_METODO_PAGO");
                                                _idPaquete = 0;
                                            }
                                        }
                                        // State 0, the library's unspecified state, is shown to
                                        // the user as the raw number.
                                        if (purchase.getPurchaseState() == 0) {
                                            showAlertDialogMensaje("Estatus Suscripcion", String.valueOf(purchase.getPurchaseState()), "PURCHASE");
                                            _idPaquete = 0;
                                        }
                                    }
                                }
                            }

                            if(sinResultados){
                                // Before the 30-day deadline the subscription is called suspended;
                                // after it, cancelled. A check at exactly the deadline shows
                                // neither dialog.
                                if (feHoy.before(feFinMasProrroga30)){ //permite el uso por treinta dias adicionales
                                    showAlertDialogMensaje( "Suscripción suspendida",
                                            "Tu suscripción esta suspendida. " +
                                                    "Parece que hay un probelma con tu método de pago, ve a la Tienda de Google - " +
                                                    "Suscripciones, y actualízalo para poder seguir estudiando.",
                                            "NO_MOSTRAR");
                                }
                                else if (feHoy.after(feFinMasProrroga30)) {
                                    showAlertDialogMensaje("Suscripción cancelada", "Tu suscripción se canceló debido a que no actualizaste tu metodo de pago. " +
                                                    "Ve a Ajustes -> Suscripciones y adquiere una nueva para poder seguir estudiando con Valrarel",
                                            "NO_MOSTRAR");
                                    _idPaquete = 0;
                                }
                            }
                        }
                        // Runs after every matched and unmatched case, so no later step of this
                        // check opens a package.
                        _idPaquete = 0;
                        billingClient.endConnection();
                        progressDialog.dismiss();
                    } else if(conResponseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE){ //servicio de compras no disponible en este dispositivo
                        // The library's debug message is appended to the user-facing text.
                        String errorMessage = "Error:  Servicio de compras no disponible. " + billingResult.getDebugMessage();
                        showAlertDialogMensaje("Suscripción error", errorMessage, "");
                    } else if(conResponseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT){
                        String errorMessage = "Error: Se terminó el tiempo de conexion. " + billingResult.getDebugMessage();
                        showAlertDialogMensaje("Suscripción error", errorMessage, "");
                    }
                    // Runs for every setup result, including non-OK codes that show no dialog, so
                    // the progress dialog never stays up after setup.
                    progressDialog.dismiss();
                }
                @Override
                public void onBillingServiceDisconnected() {
                    // Called if the connection to the billing service drops.
                    progressDialog.dismiss();
                    Toast.makeText(getContext(), "Error: Servicio desconectado", Toast.LENGTH_LONG).show();
                }
            });
        }
        catch(Exception ex){
            progressDialog.dismiss();
            Toast.makeText(getContext(),  "Error al consultar la suscripcion de google, intente nuevamente", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Posts a renewed subscription to the server as request type IS, sending token, first SKU
     * ("No/sku" when there is none), order id, acknowledgement and purchase state, with feInicio
     * "none" and EsSuscripcionNueva false. The IS response may then open the package in
     * _idPaquete.
     */
    private void guardarSuscripcionRenovacionServicio(Purchase purchase, String clTipoSuscripcion){
        try{
            Boolean compraConfirmada = purchase.isAcknowledged();
            String tokenCompra = purchase.getPurchaseToken();
            String idSuscripcion = "No/sku";
            List<String> lstIds = purchase.getSkus();
            idSuscripcion = lstIds.size() > 0 ? lstIds.get(0) : idSuscripcion;
            String idOrdenCompra = purchase.getOrderId();
            // The numeric purchase state is sent as is: 1 for purchased, 2 for pending.
            int clEstatusPurchase = purchase.getPurchaseState();
            TipoConsultaServicio = "IS"; //Insertar Suscripcion

            if(Utilities.isOnline(getContext())){
                // Every value is concatenated without URL encoding, so it reaches the server
                // exactly as the strings read.
                String url = cm.linkTarjetas + "?&accion=" + TipoConsultaServicio + "&usuario=" + clUsuario +
                        "&tipoSuscripcion=" + clTipoSuscripcion +
                        "&feInicio=none&tokenCompra=" + tokenCompra + "&idPaquete=" + _idPaquete +
                        "&idSuscripcion=" + idSuscripcion + "&idOrdenCompra=" + idOrdenCompra +
                        "&compraConfirmada=" + (compraConfirmada ? "true":"false") + "&clEstatusPurchase="+ (clEstatusPurchase) +
                        "&EsSuscripcionNueva=" + false ;

                jrq = new JsonObjectRequest(Request.Method.GET, url, null, this, this);
                rq = Utilities.obtenerColaPeticiones(getContext());
                rq.add(jrq);
            }else {
                progressDialog.dismiss();
                Toast.makeText(getContext(),"No se detectó conexión a internet, verifica por favor.",  Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex){
            progressDialog.dismiss();
            Toast.makeText(getContext(),"Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles a failure of any request type and always dismisses the progress dialog, which ends
     * the OCP/OT/OS/CU chain at the failing step.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        progressDialog.dismiss();
        String respuestaError = error.toString();
        // A Volley error without a message prints only its class name, so this matches a timeout
        // carrying no detail and swaps in a hint to use the reload button; the raw error is still
        // appended to the toast.
        if (respuestaError.equals("com.android.volley.TimeoutError")) {
            respuestaError = "Se acabo el tiempo de la consulta. Por favor da clic en el icono de recargar de arriba";
        }

        Toast.makeText(getContext(), "Error. " + respuestaError + error, Toast.LENGTH_LONG).show();
    }

    /**
     * Parses the "datos" array according to the pending request type and chains the next request:
     * OCP starts OT, OT starts OS, and OS starts CU when the status is 1. A response without
     * "datos" leaves array null, and the resulting exception is caught at the end, which dismisses
     * the dialog.
     */
    @Override
    public void onResponse(JSONObject response) {
        JSONObject jsonObject = null;
        JSONArray array = response.optJSONArray("datos");
        String conMensaje = "";

        try {
            // Relies on TipoConsultaServicio still naming the request this response belongs to; a
            // request started before this one answered would change the parser used.
            switch (TipoConsultaServicio) {
                case "OCP":

                    // Quotes and brackets are stripped to spot a "no data" reply: both ["0"] and
                    // [0] become "0".
                    String respuesta = array.toString().
                            replace("\"", "").
                            replace("[", "").
                            replace("]", "");

                    if (respuesta.equals("0")) {
                        Toast.makeText(getContext(), "No existe configuracion de paquetes para este usuario", Toast.LENGTH_LONG).show();
                    } else {
                        int tam = array.length();

                        // The old packages are deleted only when the reply has rows, so an empty
                        // array keeps the previous local packages.
                        if (tam > 0) {
                            // An open transaction is cancelled first because Realm throws when
                            // beginTransaction is called on an instance that is already in one.
                            if (realm.isInTransaction()) {
                                realm.cancelTransaction();
                            }
                            realm.beginTransaction();
                            realm.delete(PaquetePorUsuario.class);
                            realm.commitTransaction();
                        }

                        for (int i = 0; i < tam; i++) {
                            jsonObject = array.getJSONObject(i);

                            PaquetePorUsuario paquetePorUsuario =
                                    new PaquetePorUsuario(jsonObject.optString("NM_PAQUETE"), clUsuario, jsonObject.optInt("ID_PAQUETE"));
                            paquetePorUsuario.setDescripcionDelPaquete(jsonObject.optString("DS_PAQUETE"));
                            paquetePorUsuario.setIdPaquete(jsonObject.optInt("ID_PAQUETE"));
                            paquetePorUsuario.setNoMaxMeses(jsonObject.optInt("NO_MAX_MESES"));
                            paquetePorUsuario.setNoMinMeses(jsonObject.optInt("NO_MIN_MESES"));
                            // NO_MESES_ACABAR is parsed from its string form; an empty or
                            // non-numeric value throws here and aborts the rest of the reply,
                            // leaving only the packages stored so far.
                            paquetePorUsuario.setNoMesesACabar(Float.parseFloat(jsonObject.optString("NO_MESES_ACABAR")));
                            paquetePorUsuario.setNoTarjetasDia(jsonObject.optInt("NO_TARJETAS_DIA"));
                            paquetePorUsuario.setIdConfiguracionPaquete(jsonObject.optInt("ID_CONFIGURACION_PAQUETE"));
                            paquetePorUsuario.setNoTotalTarjetas(jsonObject.optInt("NO_TOTAL_TARJETAS"));
                            paquetePorUsuario.setNoMaxTarjetas(jsonObject.optInt("MAXIMO_DE_TARJETAS"));
                            paquetePorUsuario.setNoMinTarjetas(jsonObject.optInt("MINIMO_DE_TARJETAS"));
                            paquetePorUsuario.setIdConfiguracionApp(jsonObject.optInt("ID_CONFIGURACION_APP"));
                            paquetePorUsuario.setClPaquete(jsonObject.optString("CL_PAQUETE"));
                            paquetePorUsuario.setNoRepasosDia(jsonObject.optInt("NO_REPASOS_DIA"));
                            if (realm.isInTransaction()) {
                                realm.cancelTransaction();
                            }
                            realm.beginTransaction();

                            //si no hay fecha de ultima consulta se queda en nulo como primer consulta
                            Object fecha = jsonObject.opt("FE_ULTIMA_CONSULTA_TARJETAS_NUEVAS");
                            // opt returns JSONObject.NULL for a JSON null, and that object equals
                            // null, so a null date leaves the field unset and the package counts
                            // as lacking setup.
                            if (!fecha.equals(null)) {
                                // Parsed with the device's default time zone and locale, in the
                                // "yyyy-MM-dd HH:mm:ss" format the server uses.
                                Date feConsulta = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(fecha.toString());
                                paquetePorUsuario.setFeUltimaConsultaTarjetasNuevas(feConsulta);
                                paquetePorUsuario.setPrimerConsulta(false);
                            }

                            // Each package gets its own transaction, so an error on a later row
                            // leaves the earlier ones stored.
                            realm.copyToRealm(paquetePorUsuario);
                            realm.commitTransaction();
                        }
                        // Runs only after packages were stored; a "0" reply ends the chain here,
                        // with only a toast.
                        consultarTarjetasServicio();
                    }
                    break;
                case "OT": //Obtener tarjetas
                    // Same "0" check as for packages; on "0" the stored cards are kept and the
                    // chain still goes on.
                    if (!array.toString().
                            replace("\"", "").
                            replace("[", "").
                            replace("]", "").equals("0")) {

                        int tam = array.length();

                        if (tam > 0) {
                            if (realm.isInTransaction()) {
                                realm.cancelTransaction();
                            }
                            realm.beginTransaction();
                            realm.delete(TarjetasDelDia.class);
                            realm.commitTransaction();
                        }
                        // Each card has its own try block, so a row that fails to parse is
                        // reported in a toast and the remaining cards are still stored.
                        for (int i = 0; i < tam; i++) {
                            try {
                                jsonObject = array.getJSONObject(i);
                                TarjetasDelDia tarjetasDelDia = new TarjetasDelDia(jsonObject.optInt("ID_TARJETA"));
                                tarjetasDelDia.setDsFuente(jsonObject.optString("DS_FUENTE"));
                                tarjetasDelDia.setDsPregunta(jsonObject.optString("DS_PREGUNTA"));
                                tarjetasDelDia.setDsTarjeta(jsonObject.optString("DS_TARJETA"));

                                Object fecha = jsonObject.opt("FE_FIN_OBTENCION_TARJETAS_VISTAS");

                                if (!fecha.equals(null)) {
                                    Date feFinObtencionTarjetas = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(fecha.toString());
                                    tarjetasDelDia.setFeFinObtencionTarjetas(feFinObtencionTarjetas);
                                }

                                fecha = jsonObject.opt("FE_ULTIMA_REVISION");

                                if (!fecha.equals(null)) {
                                    Date feUltimaRevision = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(fecha.toString());
                                    tarjetasDelDia.setFeUltimaRevision(feUltimaRevision);
                                }

                                tarjetasDelDia.setIdConfigPaquete(jsonObject.optInt("ID_CONFIG_PAQUETE"));
                                tarjetasDelDia.setNoRespuestasCorrectasConsecutivas(jsonObject.optInt("NO_RESPUESTAS_CORRECTAS_CONSECUTIVAS"));
                                tarjetasDelDia.setIdKPaquete(jsonObject.optInt("ID_PAQUETE_K"));
                                tarjetasDelDia.setIdPaquete(jsonObject.optInt("ID_PAQUETE"));
                                tarjetasDelDia.setNbImagen(jsonObject.optString("NB_IMAGEN"));
                                tarjetasDelDia.setNoCalificacion(jsonObject.optInt("NO_CALIFICACION"));
                                tarjetasDelDia.setNoFacilidad(jsonObject.optDouble("NO_FACILIDAD"));
                                tarjetasDelDia.setTipoTarjeta(jsonObject.optString("TIPO_TARJETA"));

                                // Marks new cards so their first rating can be told apart from
                                // later reviews.
                                if (tarjetasDelDia.getTipoTarjeta().equals("NUEVA")) {
                                    tarjetasDelDia.setPrimerCalificacion(true);
                                }

                                if (realm.isInTransaction()) {
                                    realm.cancelTransaction();
                                }
                                realm.beginTransaction();
                                realm.copyToRealm(tarjetasDelDia);
                                realm.commitTransaction();

                            } catch (Exception ex) {
                                Toast.makeText(getContext(), "Error: " + ex.toString(), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    // Clears the refresh flag once cards were downloaded, so the next onCreateView
                    // takes the local-only path unless the status is 1.
                    realm.beginTransaction();
                    if (realm.where(ConsultaEnFragment.class).count() > 0) {
                        rrConsultaEnFragment = realm.where(ConsultaEnFragment.class).findAll();

                        // The row is replaced only when it was true; a false or missing row is
                        // left unchanged.
                        if (rrConsultaEnFragment.get(0).isConsultaEnFragment()) {
                            realm.delete(ConsultaEnFragment.class);
                            ConsultaEnFragment consultaEnFragment = new ConsultaEnFragment(false);
                            realm.copyToRealm(consultaEnFragment);
                        }
                    }
                    realm.commitTransaction();
                    // Called even when the card reply was "0", so subscriptions are refreshed in
                    // every case.
                    consultarSuscripcionesServicio();
                    break;

                case "OS":
                    // On "0" the stored subscriptions are kept, and the package list is still
                    // drawn below.
                    if (array.toString().
                            replace("\"", "").
                            replace("[", "").
                            replace("]", "").equals("0")) {
                        Toast.makeText(getContext(), "No tienes suscripciones activas", Toast.LENGTH_LONG).show();
                    } else {
                        int tam = array.length();

                        // Old subscriptions are deleted only when the reply has rows.
                        if (tam > 0) {
                            if (realm.isInTransaction()) {
                                realm.cancelTransaction();
                            }
                            realm.beginTransaction();
                            realm.delete(Suscripcion.class);
                            realm.commitTransaction();
                        }

                        for (int i = 0; i < tam; i++) {
                            jsonObject = array.getJSONObject(i);
                            Suscripcion suscripcion = new Suscripcion(jsonObject.optInt("ID_SUSCRIPCION"), clUsuario);
                            suscripcion.setClEstatus(jsonObject.optBoolean("CL_ESTATUS"));
                            suscripcion.setClTipoSuscripcion(jsonObject.optString("CL_TIPO_SUSCRIPCION"));

                            // Both dates must be present and parseable; a missing or malformed
                            // date throws, which ends this reply in the outer catch and leaves the
                            // list undrawn.
                            Object obj = jsonObject.opt("FE_INICIO");
                            obj = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(obj.toString());
                            suscripcion.setFeInicio((Date) obj);

                            obj = jsonObject.opt("FE_FIN");
                            obj = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(obj.toString());
                            suscripcion.setFeFin((Date) obj);

                            suscripcion.setTokenCompra(jsonObject.optString("CL_TOKEN_COMPRA"));
                            suscripcion.setIdPaquete(jsonObject.optInt("C_ID_PAQUETE"));
                            // The server flags arrive as integers, and only the value 1 becomes
                            // true.
                            suscripcion.setSuscripcionVencida(jsonObject.optInt("SUSCRIPCION_VENCIDA") == 1 ? true : false);
                            suscripcion.setClUsuario(clUsuario);
                            suscripcion.setIdCSuscripcion(jsonObject.optString("ID_C_SUSCRIPCION"));
                            suscripcion.setIdOrdenCompra(jsonObject.optString("ID_ORDEN_COMPRA"));
                            suscripcion.setNoDiasConfirmarCompra(jsonObject.optInt("NO_DIAS_CONFIRMAR_COMPRA"));
                            suscripcion.setNoDiasProrroga(jsonObject.optInt("NO_DIAS_PRORROGA"));
                            suscripcion.setClVigencia(jsonObject.optString("CL_VIGENCIA"));
                            suscripcion.setClCompraAnticipada(jsonObject.optInt("CL_COMPRA_ANTICIPADA") == 1 ? true : false);
                            suscripcion.setFgCompraValidada(jsonObject.optInt("FG_COMPRA_VALIDADA") == 1 ? true : false);

                            // Copies the package name from the packages stored by the OCP reply;
                            // with no matching package the name stays unset.
                            rrPaquetesPorUsuario = realm.where(PaquetePorUsuario.class).findAll();
                            for (int j = 0; j < rrPaquetesPorUsuario.size(); j++) {
                                if (rrPaquetesPorUsuario.get(j).getIdPaquete() == suscripcion.getIdPaquete()) {
                                    suscripcion.setNmPaquete(rrPaquetesPorUsuario.get(j).getNmPaquete());
                                }
                            }

                            // Each subscription is written in its own transaction after cancelling
                            // any one left open.
                            if (realm.isInTransaction()) {
                                realm.cancelTransaction();
                            }

                            realm.beginTransaction();
                            realm.copyToRealm(suscripcion);
                            realm.commitTransaction();
                        }
                    }

                        // With or without subscriptions the packages are shown.
                        if (estatusUsuario == 2) {
                            //Actualizo las tarjetas dentro de los paquetes para que imprima bien
                            ObtenerListasTarjetasSuscripciones();
                            // Status 2 ends the chain here: the list is rebuilt from the freshly
                            // stored tables and the progress dialog is closed.
                            EstablecerTarjetasPendientes(clUsuario, view);
                            EstablecerMensajePrincipal(estatusUsuario, bloqueoPorActivacion, view);
                            progressDialog.dismiss();
                        }

                        // Status 1 draws the list as well, then keeps the progress dialog open for
                        // the CU request. Only statuses 1 and 2 lead to drawing the list in this
                        // reply.
                        if (estatusUsuario == 1) {
                            //muestro los paquetes y consulto el estatus del usuario
                            ObtenerListasTarjetasSuscripciones();
                            EstablecerTarjetasPendientes(clUsuario, view);
                            EstablecerMensajePrincipal(estatusUsuario, bloqueoPorActivacion, view);
                            ConsultaUsuario();
                        }
                    break;

                case "CU":
                    // The first row is taken before the length check, so an empty array throws
                    // here and the user stays as stored.
                    jsonObject = array.getJSONObject(0);

                    // The stored user is replaced, not merged: every field of the new row comes
                    // from this reply.
                    if (array.length() > 0) {
                        realm.beginTransaction();
                        realm.delete(Usuario.class);
                        realm.commitTransaction();
                    }

                    Usuario usuario = new Usuario();
                    usuario.setUsuario(jsonObject.optString("CL_USUARIO"));
                    usuario.setNombre(jsonObject.optString("NB_NOMBRE_COMPLETO"));
                    usuario.setCorreo(jsonObject.optString("NB_CORREO"));
                    usuario.setEstadoActual(jsonObject.optString("NB_ESTATUS"));
                    usuario.setUniversidad(jsonObject.optString("NB_UNIVERSIDAD"));
                    usuario.setPais(jsonObject.optString("NB_PAIS"));
                    usuario.setEstatus(jsonObject.optInt("CL_ESTATUS"));
                    usuario.setContraeña(jsonObject.optString("CL_CONTRASENA"));
                    usuario.setAccion(jsonObject.optString("CL_ACCION"));
                    // getInt, unlike the opt calls around it, throws when the key is missing or
                    // not a number, which ends this reply in the outer catch.
                    usuario.setBloquePorActivacion(jsonObject.getInt("BLOQUEO_POR_ACTIVACION"));
                    usuario.setTokenFireBase(jsonObject.optString("CL_TOKEN_FIREBASE"));

                    // Updates the status used by later replies, such as the status checks in the
                    // OS case.
                    estatusUsuario = usuario.getEstatus();

                    realm.beginTransaction();
                    realm.copyToRealm(usuario);
                    realm.commitTransaction();

                    progressDialog.dismiss();

                    // The BLOQUEO_ACTIVACION tag attaches no action to the button, so a
                    // still-blocked user only sees the notice.
                    if (usuario.getBloquePorActivacion() == 1) {
                        showAlertDialogMensaje("Cuenta Bloqueada", "Para poder continuar por favor ve a activa tu cuenta " +
                                "con el correo que te enviamos. " +
                                "Si no te llegó, ve a Ajustes generales > Reenviar Correo de confirmación. " +
                                "Si después de este proceso tienes problemas contacta a soporte@ayuda.example", "BLOQUEO_ACTIVACION");
                    }

                    // A package parked by a tap while the account was blocked is opened now that
                    // the block is gone, and the id is cleared so it opens only once.
                    if (_idPaquete != 0 && usuario.getBloquePorActivacion() == 0) {
                        LlamarActivityEstudiar(_idPaquete);
                        _idPaquete = 0;
                    }
                    break;
                // Reply to the renewal posted by guardarSuscripcionRenovacionServicio: "0" means
                // not saved, message code 1000 opens the package in _idPaquete, 1001 shows the
                // server's text, and any other code shows the save error.
                case "IS"://Inserto la suscripcion renovada
                    //obtiene la respuesta del servicio
                    String respuestaServicio = array.toString().replace("\"", "").replace("[", "").replace("]", "");

                    if (respuestaServicio.equals("0")) {
                        progressDialog.dismiss();
                        showAlertDialogMensaje("Error", "No se guardo tu nuevo estatus de suscripción. Intenta nuevamente", "NONE");
                    } else if (array.length() > 0) {
                        jsonObject = array.getJSONObject(0);
                        conMensaje = jsonObject.optString("CL_MENSAJE");
                        String dsMensaje = jsonObject.optString("DS_MENSAJE");

                        // Message codes arrive as strings and are compared as strings.
                        if(conMensaje.equals("1000")){
                            progressDialog.dismiss();
                            LlamarActivityEstudiar(_idPaquete);
                        } else if (conMensaje.equals("1001")) {
                            showAlertDialogMensaje("Suscripción activa", dsMensaje, "NONE");
                            progressDialog.dismiss();
                        } else {
                            showAlertDialogMensaje("Error", "No se guardo tu nuevo estatus de suscripción. Intenta nuevamente", "NONE");
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            progressDialog.dismiss();
            Toast.makeText(getContext(), " Error. " + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the options-menu callbacks below are called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The host menu must contain this item; findItem returns null otherwise, and setVisible
        // would throw.
        MenuItem item = menu.findItem(R.id.recargarTarjetas);
        item.setVisible(true);
    }

}
