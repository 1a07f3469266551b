/*
 * Drives the main screen. It loads the stored user from Realm into shared static fields, fills the
 * drawer header, and decides whether the app configuration, packages, cards of the day and
 * subscriptions must be refreshed from the server. A refresh is a chain of Volley GET requests in
 * the order configuration, packages, cards, subscriptions. ConsultarTodoService starts the chain
 * at the first needed step. Each response handler stores its rows in Realm and then either starts
 * the following step, if that step is flagged, or shows the principal fragment, which also hides
 * the progress dialog. The field TipoConsultaServicio records which request is in flight, so both
 * Volley callbacks can dispatch on it. The drawer and the toolbar menu swap fragments in the
 * escenario container after clearing the back stack, and they also offer logout, exit, support
 * contact and a manual card reload.
 */
package com.valrarel.appmemodi;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.google.android.material.navigation.NavigationView;
import com.valrarel.appmemodi.dataAcces.DataAcces;
import com.valrarel.appmemodi.models.ConfiguracionApp;
import com.valrarel.appmemodi.models.ConsultaEnFragment;
import com.valrarel.appmemodi.models.FechaConsultaServicio;
import com.valrarel.appmemodi.models.PaquetePorUsuario;
import com.valrarel.appmemodi.models.Suscripcion;
import com.valrarel.appmemodi.models.TarjetasDelDia;
import com.valrarel.appmemodi.models.Usuario;

import io.realm.Realm;
import io.realm.RealmResults;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own drawer listener and as both the success listener and the error listener of
 * every Volley request it builds, so all server replies arrive in onResponse or onErrorResponse.
 */
public class PrincipalActivity extends AppCompatActivity  implements NavigationView.OnNavigationItemSelectedListener, Response.Listener<JSONObject>, Response.ErrorListener {

    /**
     * Static copies of the stored user's data. They are overwritten from the first Usuario row in
     * onCreate and again when the principal item is chosen in the drawer. Being public static,
     * they can be read from other classes without a reference to this activity.
     */
    public static  String nombre = "names";
    public static String  clUsuario = "usuario";
    public static String primerAcceso = "primerAcceso";
    public static String nbCorreo = "";
    /**
     * Passed to the principal fragment in its arguments bundle, together with
     * bloqueoPorActivacion.
     */
    public static int estatusUsuario;
    public static int bloqueoPorActivacion;
    public static String tokenActual = "";

    NavigationView navigationView;
    Boolean consultarTodo = false;
    /**
     * Each of these four flags marks one server step to run. ConsultarTodoService starts at the
     * first flag that is set, and each response handler clears the flag of the step it starts
     * next.
     */
    Boolean consultarConfigApp = false;
    Boolean consultarPaquetesPorUsuario = false;
    Boolean consultarTarjetasDelDia = false;
    Boolean consultarSucripciones = false;
    /**
     * True when the stored next day-start boundary has passed. This forces packages, cards and
     * subscriptions to be fetched again.
     */
    Boolean cambioDeDia = false;
    /**
     * Set by the toolbar reload for users with status 1. The next llamarFragmentPrincipal then
     * detaches and reattaches the existing principal fragment instead of replacing it, and resets
     * this flag.
     */
    boolean recargarTarjetas = false;
    /**
     * Set when a reload or an activity result restarts the chain. The subscriptions response then
     * detaches and reattaches the principal fragment, so its view is rebuilt.
     */
    boolean fgAttachFragmentPrincipal = false;


    /**
     * Created once in onCreate and reused for every fetch. llamarFragmentPrincipal dismisses it,
     * so any path that ends on the principal fragment hides it.
     */
    private ProgressDialog progressDialog;
    /**
     * Realm instance opened in onCreate and used by the storage code here. It is closed in
     * onDestroy and in salirDeLaApp.
     */
    Realm realm;
    RealmResults<TarjetasDelDia> rrTarjetasDelDia;
    List<TarjetasDelDia> tarjetasDelDiaList;
    RealmResults<PaquetePorUsuario> rrPaquetesPorUsuario;
    RealmResults<ConfiguracionApp> rrConfiguracionApp;
    RealmResults<Suscripcion> rrSuscripciones;
    RequestQueue rq;
    JsonRequest jrq;
    private boolean recargarVisible = true;
    Common cm = new Common();
    /**
     * Code of the request sent last: OCA from the configuration request, OCP from packages, OT
     * from cards, OS from subscriptions. Both Volley callbacks switch on it, so it is set before
     * each request is queued, and it only identifies the most recent request.
     */
    String TipoConsultaServicio = "";
    int noPaquetesCongifurados;
    RealmResults<Usuario> usuario;
    RealmResults<FechaConsultaServicio> rrFechaConsultaServicio;
    RealmResults<ConsultaEnFragment> rrConsultaEnFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_slide);

        // The dialog uses the app's AppCompat alert style and is shown only from
        // ConsultarTodoService.
        progressDialog = new ProgressDialog(this,  R.style.AppCompatAlertDialogStyle);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
         navigationView = findViewById(R.id.nav_view);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // syncState aligns the toolbar's drawer icon with the drawer's current open or closed
        // state.
        toggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list shows the menu icons in their own colors instead of a uniform tint.
        navigationView.setItemIconTintList(null);

        // The drawer header is header view 0. Its two text views receive the stored user's name
        // and mail address below.
        View header = navigationView.getHeaderView(0);
        TextView nombreEncabezadoMenu = header.findViewById(R.id.NombreEncabezadoMenu);
        TextView correoEncabezado = header.findViewById(R.id.CorreoEncabezadoMenu);

        nombre = getIntent().getStringExtra("names");
        realm = Realm.getDefaultInstance();
        // The rest of onCreate requires at least one Usuario row; with an empty table, get(0)
        // throws. Only the first row is read.
        usuario = realm.where(Usuario.class).findAll();


        nombre = usuario.get(0).getNombre();
        estatusUsuario = usuario.get(0).getEstatus();
        bloqueoPorActivacion = usuario.get(0).getBloquePorActivacion();
        clUsuario = usuario.get(0).getUsuario();
        nbCorreo = usuario.get(0).getCorreo();
        tokenActual = usuario.get(0).getTokenFireBase();


        nombreEncabezadoMenu.setText(nombre);
        correoEncabezado.setText(nbCorreo);

        // With no stored configuration, the chain must begin at OCA, because the day-boundary
        // logic needs the configured start hour.
        if (realm.where(ConfiguracionApp.class).count() == 0){
            consultarConfigApp = true;
        }

        // The day-change check runs only when a configuration row exists, because
        // consultarFechaConsultaServicio reads the first ConfiguracionApp row. On a first start,
        // cambioDeDia stays false and the first boundary date is written later by the OCA
        // response.
        if (!consultarConfigApp){

            cambioDeDia = consultarFechaConsultaServicio();

        }

        // A stored ConsultaEnFragment flag that is true forces packages, cards and subscriptions
        // to be fetched. The OT response resets it to false.
        boolean consultaEnFragment = verificarConsultaEnFragment();

        // Packages are fetched when none are stored, when the day changed, or when the fragment
        // flag is set.
        if (realm.where(PaquetePorUsuario.class).count() == 0 || cambioDeDia || consultaEnFragment)
            consultarPaquetesPorUsuario = true;

        // bPaquetesPorUsuario records that the package table is empty. Cards and subscriptions are
        // fetched on an empty table only together with it. For example, with packages stored, no
        // cards stored, and neither a day change nor the fragment flag, no card fetch starts.
        boolean bPaquetesPorUsuario = false;

        if (realm.where(PaquetePorUsuario.class).count() == 0){
            bPaquetesPorUsuario = true;
        }

        if((realm.where(TarjetasDelDia.class).count() == 0 && bPaquetesPorUsuario) || cambioDeDia || consultaEnFragment){
            consultarTarjetasDelDia = true;
        }

        if((realm.where(Suscripcion.class).count() == 0 && bPaquetesPorUsuario) || cambioDeDia || consultaEnFragment){
            consultarSucripciones = true;
        }

        // If any step is needed, the chain runs and ends by showing the principal fragment;
        // otherwise the fragment is shown directly from the stored data.
        if (consultarConfigApp || consultarPaquetesPorUsuario || consultarTarjetasDelDia || consultarSucripciones){
            ConsultarTodoService();
        }else
            llamarFragmentPrincipal();

        // Passes the stored Firebase token to Utilities.VerificarCambioTokenFirebase. This runs
        // after the chain or the fragment display has been started, since the requests are
        // asynchronous.
        Utilities.VerificarCambioTokenFirebase(this, tokenActual);

    }

    /**Este metodo abre un link en el navegador del usuario**/
    public void abrirEnNavegador(String link){
        // startActivity throws ActivityNotFoundException when no installed app handles ACTION_VIEW
        // for the link.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        startActivity(intent);
    }

    private void reiniciarApp(){

        try {

            // Logout. It sends a null Firebase token through DataAcces.ActualizarTokeFirebase with
            // the code CS, deletes every object stored in Realm, and relaunches the app's launcher
            // activity.
            new DataAcces(this).ActualizarTokeFirebase(null, "CS");

            // Any open transaction is cancelled first, because Realm does not allow a second
            // transaction to begin on the same instance. The same guard precedes every write in
            // this class.
            if (realm.isInTransaction())
                realm.cancelTransaction();

            realm.beginTransaction();
            // deleteAll empties every Realm table, so the next start finds no user, configuration,
            // packages, cards or subscriptions.
            realm.deleteAll();
            realm.commitTransaction();
            realm.close();

            // The launcher intent with FLAG_ACTIVITY_CLEAR_TOP starts the app's entry activity,
            // and finish ends this one.
            Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());

            mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mStartActivity);
            finish();


        }catch (Exception e){
            // Any failure during logout only shows a toast, and the activity stays open.
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Builds the logout confirmation: Aceptar runs reiniciarApp and Cancelar dismisses. It is also
     * used to report a failure while opening the principal screen, so accepting that error dialog
     * logs the user out.
     */
    private void showAlertDialogCerrarSesion(String sTitulo, String sMensaje) {
        try {


                AlertDialog.Builder builder = new AlertDialog.Builder(PrincipalActivity.this);
                if (sTitulo != null) {
                    builder.setTitle(sTitulo);
                }
                if (sMensaje != null) {
                    builder.setMessage(sMensaje);
                }

                // The generic layout is inflated with a null parent and set as the dialog's custom
                // view below the message.
                View view = LayoutInflater.from(this).inflate(R.layout.dialog_generico, null);
                builder.setView(view);

                builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reiniciarApp();

                    }
                });
                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                final AlertDialog dialog = builder.create();
                // Dialog buttons exist only once the dialog is shown, so their text colors are set
                // in the show listener; getButton called before show returns null.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                    @Override
                    public void onShow(DialogInterface dialogInterface) {

                        Button buttonPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        buttonPositive.setTextColor(Color.BLACK);

                        Button buttonNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        buttonNegative.setTextColor(Color.rgb(121, 134, 203));

                    }
                });
                // Touching outside does not dismiss the dialog, so the user has to pick a button
                // or press back.
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();


        }catch (Exception e){
            // Failures while building the dialog are ignored, and no dialog appears.
            e.toString();
        }
    }

    /**
     * Same dialog pattern as the logout confirmation, except that Salir calls salirDeLaApp.
     * onBackPressed shows this dialog.
     */
    private void showAlertDialogSalirDeLaApp(String sTitulo, String sMensaje) {
        try {

                AlertDialog.Builder builder = new AlertDialog.Builder(PrincipalActivity.this);
                if (sTitulo != null) {
                    builder.setTitle(sTitulo);
                }
                if (sMensaje != null) {
                    builder.setMessage(sMensaje);
                }

                View view = LayoutInflater.from(this).inflate(R.layout.dialog_generico, null);
                builder.setView(view);

                builder.setPositiveButton("Salir", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        salirDeLaApp();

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
                    public void onShow(DialogInterface dialogInterface) {

                        Button buttonPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        buttonPositive.setTextColor(Color.BLACK);

                        Button buttonNegative = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                        buttonNegative.setTextColor(Color.rgb(121, 134, 203));

                    }
                });
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();


        }catch (Exception e){
            e.toString();
        }
    }

    /**
     * Step OCA requests the user's app configuration, and the reply reaches onResponse under this
     * code. When offline, the chain stops and the principal fragment is shown from stored data.
     */
    private void consultarCongifAppServer(){

        String URL = "";
        TipoConsultaServicio = "OCA";

        boolean hayConexion = Utilities.isOnline(this);
        if (hayConexion){

            try {
                // For user ab, the URL is the configuration link followed by
                // ?usuario=ab&accion=OCA.
                URL = cm.linkConfiguracion + "?usuario=" + clUsuario + "&accion=" + TipoConsultaServicio;
                jrq = new JsonObjectRequest(Request.Method.GET, URL, null, this, this);
                // Utilities supplies the request queue. Adding the request starts it
                // asynchronously, so this method returns before any reply arrives.
                rq = Utilities.obtenerColaPeticiones(this);
                rq.add(jrq);
            } catch (Exception e) {

                Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }


        }else {
            progressDialog.dismiss();
            Toast.makeText(this, "No se detectó conexión a internet, verifica por favor.", Toast.LENGTH_LONG).show();
            llamarFragmentPrincipal();
        }

    }

    /**
     * Step OCP requests the package configuration from the same configuration link with
     * accion=OCP. Offline handling matches the OCA step.
     */
    private void consultarPaquetesServicio(){

        String URL = "";
        TipoConsultaServicio = "OCP";
        boolean hayConexion = Utilities.isOnline(this);

        if (hayConexion){

            try {

                URL = cm.linkConfiguracion + "?accion=" + TipoConsultaServicio + "&usuario="+ clUsuario;
                jrq = new JsonObjectRequest(Request.Method.GET, URL, null, this, this);
                rq = Utilities.obtenerColaPeticiones(this);
                rq.add(jrq);
            } catch (Exception e) {

                Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }


        }else {
            progressDialog.dismiss();
            Toast.makeText(this, "No se detectó conexión a internet, verifica por favor.", Toast.LENGTH_LONG).show();
            llamarFragmentPrincipal();
        }

    }

    /**
     * Step OT requests the cards of the day from the cards link with accion=OT. It is the only
     * request here that sets its own retry policy.
     */
    private void consultarTarjetasServicio(){

        String URL = "";
        TipoConsultaServicio = "OT";
        boolean hayConexion = Utilities.isOnline(this);

        if (hayConexion){

            try {
                URL = cm.linkTarjetas + "?usuario="+ clUsuario+ "&accion=" + TipoConsultaServicio;
                jrq = new JsonObjectRequest(Request.Method.GET, URL, null, this, this);

                // The card request gets the services' per-attempt timeout instead of the Volley
                // default. The retry count and backoff keep the defaults.
                jrq.setRetryPolicy(new DefaultRetryPolicy(Common.MY_DEFAULT_TIMEOUT, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                rq = Utilities.obtenerColaPeticiones(this);



                rq.add(jrq);
            } catch (Exception e) {

                // If building or queueing the request fails, the dialog is hidden, but the chain
                // does not continue and no fragment is shown.
                progressDialog.dismiss();
                Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }


        }else {

            // When offline, llamarFragmentPrincipal also dismisses the progress dialog.
            Toast.makeText(this, "No se detectó conexión a internet, verifica por favor.", Toast.LENGTH_LONG).show();
            llamarFragmentPrincipal();
        }

    }

    /**
     * Step OS, the last one, requests the subscriptions from the cards link with accion=OS. Here
     * the connectivity check sits inside the try, so a failure there also ends the chain on the
     * principal fragment.
     */
    private void consultarSuscripcionesServicio(){
        String URL = "";

        try {
            TipoConsultaServicio = "OS";
            boolean hayConexion = Utilities.isOnline(this);

            if (hayConexion){

                URL = cm.linkTarjetas + "?usuario="+ clUsuario+ "&accion=" + TipoConsultaServicio;
                jrq = new JsonObjectRequest(Request.Method.GET, URL, null, this, this);

                rq = Utilities.obtenerColaPeticiones(this);

                rq.add(jrq);

            }else {

                Toast.makeText(this, "No se detectó conexión a internet, verifica por favor.", Toast.LENGTH_LONG).show();
                consultarTarjetasDelDia = false;
                llamarFragmentPrincipal();
            }


        } catch (Exception e) {

            progressDialog.dismiss();
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            llamarFragmentPrincipal();
        }

    }

    /**
     * Shows the blocking progress dialog and starts the chain at the first needed step. Later
     * steps are started from onResponse, not from here.
     */
    private void ConsultarTodoService(){

        progressDialog.setMessage("Consultando tarjetas, esto puede tardar algunos segundos...");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();

        boolean hayConexion = Utilities.isOnline(this);

       if (hayConexion){
           // Only one branch runs, and the order configuration, packages, cards, subscriptions
           // decides where the chain begins. For example, after a toolbar reload the configuration
           // flag is false and the packages flag is true, so OCP runs first.
           if (consultarConfigApp)
               consultarCongifAppServer();
           else if(consultarPaquetesPorUsuario)
               consultarPaquetesServicio();
           else if (consultarTarjetasDelDia)
               consultarTarjetasServicio();
           else if (consultarSucripciones)
               consultarSuscripcionesServicio();
        }
        else{
           // When offline at the start, the user is told to use the reload button and the stored
           // data is shown.
           progressDialog.dismiss();
           Toast.makeText(this, "Verifica tu conexion a internet y pulsa el boton recargar de arriba", Toast.LENGTH_LONG).show();
           llamarFragmentPrincipal();
       }

    }

    /**
     * Ends the fetch paths. It hides the progress dialog and shows the principal fragment: it
     * rebuilds the existing fragment after a status-1 reload, or otherwise puts a new instance in
     * the container when none is visible.
     */
    private void llamarFragmentPrincipal(){

        progressDialog.dismiss();

        // After a status-1 reload, the existing fragment is detached and reattached once. The flag
        // is then reset, so later calls take the replace path.
        if (recargarTarjetas){
            atachDetachFragmentPrincipal();
            recargarTarjetas = false;
        }else{
            // Cargar de nuevo la principal si no esta visible utilizando replace()
            Fragment_Principal fragment_principal = (Fragment_Principal) getSupportFragmentManager().findFragmentByTag("PRINCIPAL");

            // A visible principal fragment is left untouched, so calling this at the end of the
            // chain does not stack a second copy.
            if(fragment_principal == null || !(fragment_principal.isVisible()))
            {

                // clearStack empties the back stack and removes all fragments, so the new fragment
                // becomes the only content of the container.
                clearStack();
                //Pasamos los datos al primer fragmento
                Bundle envioDatosFragment = new Bundle();
                // The fragment receives the user's name, user key, status and activation block
                // through these arguments.
                envioDatosFragment.putString("nombre", nombre);
                envioDatosFragment.putString("usuario", clUsuario);
                envioDatosFragment.putInt("estatus", estatusUsuario);
                envioDatosFragment.putInt("bloqueoPorActivacion", bloqueoPorActivacion);
                Fragment_Principal fragment_principalNuevo = new Fragment_Principal();
                fragment_principalNuevo.setArguments(envioDatosFragment);

                // The fragment is tagged PRINCIPAL so that later lookups by tag find it, and it
                // goes on the back stack so that clearStack can pop it.
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.entrar_por_derecha, R.anim.entrar_ala_derecha, R.anim.entrar_por_derecha, R.anim.entrar_ala_derecha)
                        .replace(R.id.escenario, fragment_principalNuevo, "PRINCIPAL")
                        .addToBackStack(null)
                        .commit();

            }

        }


    }

    /**
     * Shows the settings fragment tagged AJUSTES, after clearing all fragments, unless it is
     * already visible. The package settings and the about screen below follow the same pattern.
     */
    private void llamarFragmentAjustes(){

        Ajustes_Fragment fragment_ajustes = (Ajustes_Fragment) getSupportFragmentManager().findFragmentByTag("AJUSTES");

        if(fragment_ajustes == null || !(fragment_ajustes.isVisible()))
        {
            clearStack();

            Ajustes_Fragment ajustesFragment = new Ajustes_Fragment();


            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.entrar_por_derecha, R.anim.entrar_ala_derecha, R.anim.entrar_por_derecha, R.anim.entrar_ala_derecha)
                    .replace(R.id.escenario, ajustesFragment, "AJUSTES")
                    .addToBackStack(null)
                    .commit();

        }

    }

    /**
     * Package settings, tagged AJUSTES_P, shown only when not already visible.
     */
    private void llamarFragmentAjustesPaquetes(){

        AjustesPaquetesFragment fragment_ajustes = (AjustesPaquetesFragment) getSupportFragmentManager().findFragmentByTag("AJUSTES_P");

        if(fragment_ajustes == null || !(fragment_ajustes.isVisible()))
        {
            clearStack();

            AjustesPaquetesFragment ajustesPaquetesFragment = new AjustesPaquetesFragment();

            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.entrar_por_derecha, R.anim.entrar_ala_derecha, R.anim.entrar_por_derecha, R.anim.entrar_ala_derecha)
                    .replace(R.id.escenario, ajustesPaquetesFragment, "AJUSTES_P")
                    .addToBackStack(null)
                    .commit();

        }

    }

    /**
     * About screen, tagged ACERCADE, shown only when not already visible.
     */
    private void llamarFragmentAcercaDe(){

        acercaDeFragment fragment = (acercaDeFragment) getSupportFragmentManager().findFragmentByTag("ACERCADE");

        if(fragment == null || !(fragment.isVisible()))
        {
            clearStack();

            acercaDeFragment fr = new acercaDeFragment();

            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.entrar_por_derecha, R.anim.entrar_ala_derecha, R.anim.entrar_por_derecha, R.anim.entrar_ala_derecha)
                    .replace(R.id.escenario, fr, "ACERCADE")
                    .addToBackStack(null)
                    .commit();

        }

    }

   /**
    * Detects a new day. The stored FechaConsultaServicio holds the next day-start boundary; once
    * the current time is after it, the method returns true and stores the following boundary. With
    * no stored date, it returns false and writes nothing.
    */
   private  boolean consultarFechaConsultaServicio(){
        Date feUltima = null;
        boolean cambioDeFe = false;

        try {
            if (realm.where(FechaConsultaServicio.class).count() > 0){
                rrFechaConsultaServicio = realm.where(FechaConsultaServicio.class).findAll();
                feUltima = rrFechaConsultaServicio.get(0).getFeConsultaServicio();
            }

                Date dateActual = new Date(System.currentTimeMillis());

                if (feUltima != null){

                    // The stored boundary is deleted before the new one is computed, so one
                    // boundary row remains after the insert below.
                    if (dateActual.after(feUltima)){

                        cambioDeFe = true;
                        if (realm.isInTransaction()){
                            realm.cancelTransaction();
                        }

                        realm.beginTransaction();
                        realm.delete(FechaConsultaServicio.class);
                        realm.commitTransaction();

                        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

                        rrConfiguracionApp = realm.where(ConfiguracionApp.class).findAll();
                        String strDate = dateFormat.format(dateActual);
                        // The configured start hour is appended to today's date. It must match
                        // HH:mm:ss, or parse throws a ParseException, which the catch below
                        // reports with a toast.
                        String horaIniciaDia = rrConfiguracionApp.get(0).getHoraIniciaDía();
                        strDate = strDate + " " + horaIniciaDia;

                        Date inicioDiaHoy = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(strDate);

                        Date fechaNueva = null;

                        // With a start hour of 05:00:00, a check at 03:00 stores today at 05:00,
                        // and a check at 10:00 stores tomorrow at 05:00.
                        if (dateActual.before(inicioDiaHoy))
                            fechaNueva = inicioDiaHoy;
                        else
                            fechaNueva = new Date(inicioDiaHoy.getTime() + TimeUnit.DAYS.toMillis(1));

                        FechaConsultaServicio fechaConsultaServicio = new FechaConsultaServicio(fechaNueva);

                        if (realm.isInTransaction()){
                            realm.cancelTransaction();
                        }

                        realm.beginTransaction();
                        realm.copyToRealm(fechaConsultaServicio);
                        realm.commitTransaction();


                    }

                }


        }catch (ParseException e) {
            Toast.makeText(getApplicationContext(), "Error consultar Fecha Nueva:", Toast.LENGTH_SHORT).show();
        }
        return cambioDeFe;

    }

   /**
    * Writes the first day-start boundary after the configuration is fetched, using the same
    * before-or-next-day rule as consultarFechaConsultaServicio. It does not delete existing rows.
    */
   private void insertarFeConsultaServicio(String horaInicioDia){
        try{

            if (realm.isInTransaction()){
                realm.cancelTransaction();
            }
            // The transaction opens before the date is parsed, so the copy and commit happen only
            // when parsing succeeds.
            realm.beginTransaction();
            Date dateActual = new Date(System.currentTimeMillis());

            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            String strDate = dateFormat.format(dateActual);
            strDate = strDate + " " + horaInicioDia;

            Date inicioDiaHoy = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(strDate);

            Date fechaNueva = null;

            if (dateActual.before(inicioDiaHoy))
                fechaNueva = inicioDiaHoy;
            else
                fechaNueva = new Date(inicioDiaHoy.getTime() + TimeUnit.DAYS.toMillis(1));

            FechaConsultaServicio fechaConsultaServicio = new FechaConsultaServicio(fechaNueva);

            realm.copyToRealm(fechaConsultaServicio);
            realm.commitTransaction();



        }catch (Exception e){
            Toast.makeText(getApplicationContext(), "Error al insertar configPaquete1 default", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Pops every back-stack entry synchronously, then removes each fragment still held by the
     * manager, so the next replace starts from an empty container.
     */
    private void clearStack(){
        //Here we are clearing back stack fragment entries
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();


        if(backStackEntryCount > 0)
        {
            // popBackStackImmediate runs each pop at once, so the number of entries read above is
            // exactly what the loop pops.
            for(int i=0;i<backStackEntryCount;i++)
            {
                getSupportFragmentManager().popBackStackImmediate();
            }

        }

        //Here we are removing all the fragment that are shown here
        if(getSupportFragmentManager().getFragments() != null && getSupportFragmentManager().getFragments().size() > 0){
            // getFragments is read again on each pass. The removals are only scheduled by commit,
            // not run at once, so the list is not shortened inside the loop.
            for(int i = 0; i < getSupportFragmentManager().getFragments().size(); i++){
                Fragment mFragment = getSupportFragmentManager().getFragments().get(i);

                if(mFragment != null){
                    // commitAllowingStateLoss lets the removal go ahead even after the activity's
                    // state has been saved.
                    getSupportFragmentManager().beginTransaction().remove(mFragment).commitAllowingStateLoss();
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        // Closes the instance opened in onCreate.
        realm.close();
        super.onDestroy();
    }

    /**
     * Closes Realm and ends the whole process with System.exit(0), without the normal activity
     * finish.
     */
    private void salirDeLaApp(){
        realm.close();
        System.exit(0);
    }

    /**
     * Returns the flag of the first ConsultaEnFragment row, or false when no row is stored.
     */
    private boolean verificarConsultaEnFragment(){
        boolean consultaEnFragment = false;

        if (realm.where(ConsultaEnFragment.class).count() > 0) {
            rrConsultaEnFragment = realm.where(ConsultaEnFragment.class).findAll();
            consultaEnFragment = rrConsultaEnFragment.get(0).isConsultaEnFragment();
        }

        return consultaEnFragment;
    }

    /**
     * Detaching and reattaching in one transaction destroys and recreates the fragment's view
     * without creating a new fragment, so it keeps its arguments. Nothing happens when no fragment
     * is tagged PRINCIPAL.
     */
    private void atachDetachFragmentPrincipal(){
        Fragment fragmentPrincipal =  getSupportFragmentManager().findFragmentByTag("PRINCIPAL");

        if(fragmentPrincipal != null) {
            FragmentTransaction ft =getSupportFragmentManager().beginTransaction();
            ft.detach(fragmentPrincipal);
            ft.attach(fragmentPrincipal);
            ft.commitAllowingStateLoss();
        }
    }

    //Inicio alerta cuando el usuario presiona ayuda

    private void ShowAlertDialogSoporte(){

        try {


                // Support dialog. It shows the installed version and links to the web page, mail,
                // Twitter and Telegram; each icon and its caption trigger the same action.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                LayoutInflater inflater = LayoutInflater.from(PrincipalActivity.this);

                final View dialogoSoporte = inflater.inflate(R.layout.dialog_soporte, null);
                builder.setView(dialogoSoporte);
                final Button btnPaginaWeb = dialogoSoporte.findViewById(R.id.btnPaginaWebSoporte);

                final ImageView imgTelegram = dialogoSoporte.findViewById(R.id.ivTelegramSoporte);
                final ImageView imgEmail = dialogoSoporte.findViewById(R.id.ivCorreoSoporte);
                final ImageView imgTwitter = dialogoSoporte.findViewById(R.id.ivTwitterSoporte);

                final TextView teximgTelegram = dialogoSoporte.findViewById(R.id.txtTelegramSoporte);
                final TextView texImgEmail = dialogoSoporte.findViewById(R.id.txtCorreoSoporte);
                final TextView texImgTwitter = dialogoSoporte.findViewById(R.id.txtTwitterSoporte);

                final TextView txtVersionValrarel = dialogoSoporte.findViewById(R.id.txtVersionValrarelSoporte);

                try {
                    // versionName comes from the installed package. If the lookup fails, a toast
                    // is shown and the version text keeps its layout value.
                    PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                    txtVersionValrarel.setText("Version: " + pInfo.versionName);

                }catch (Exception e){
                    Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                }


                btnPaginaWeb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        sitio("http://www.app.example");

                    }
                });

                imgEmail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openMail();
                    }
                });

                texImgEmail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openMail();
                    }
                });

                imgTwitter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sitio("https://twitter.com/cuenta_ejemplo");
                    }
                });

                texImgTwitter.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sitio("https://twitter.com/cuenta_ejemplo");
                    }
                });

                imgTelegram.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sitio("https://t.me/cuenta_ejemplo");
                    }
                });

                teximgTelegram.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sitio("https://t.me/cuenta_ejemplo");
                    }
                });

                AlertDialog dialog = builder.create();

                dialog.show();

        }catch (Exception e){
            Toast.makeText(this, "Error" + e.toString(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same as abrirEnNavegador: an ACTION_VIEW intent for the given address.
     */
    public void sitio(String sitio) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(sitio));
        startActivity(intent);
    }

    /**
     * ACTION_SENDTO with a mailto URI offers only apps that handle mail, and the subject is
     * prefilled.
     */
    public void openMail() {
        Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto","soporte@app.example", null));
        email.putExtra(Intent.EXTRA_SUBJECT, "Soporte Valrarel");
        startActivity(Intent.createChooser(email, "Enviar email"));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Back never pops fragments here. It always asks for confirmation, and Salir exits the whole
     * app.
     */
    @Override
    public void onBackPressed() {
        showAlertDialogSalirDeLaApp("Salir de Valrarel","Seguro que deseas salir de Valrarel");
    }

    /**
     * Handles drawer choices. Every branch ends by unchecking the item and closing the drawer, and
     * the method returns true so the selection is consumed.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        navigationView = findViewById(R.id.nav_view);

        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.nav_principal) {

            Fragment_Principal fragment_principal = (Fragment_Principal) getSupportFragmentManager().findFragmentByTag("PRINCIPAL");

            // The principal entry reloads the static user fields from Realm before showing the
            // fragment, so its arguments reflect the currently stored user.
            if (fragment_principal == null || !(fragment_principal.isVisible()) ){
                try {
                    // A fresh default instance is opened for the read, which runs inside a
                    // transaction, and the instance is closed right after the commit.
                    realm = Realm.getDefaultInstance();
                    realm.beginTransaction();

                    usuario = realm.where(Usuario.class).findAll();

                    nombre = usuario.get(0).getNombre();
                    estatusUsuario = usuario.get(0).getEstatus();
                    bloqueoPorActivacion = usuario.get(0).getBloquePorActivacion();
                    clUsuario = usuario.get(0).getUsuario();
                    nbCorreo = usuario.get(0).getCorreo();

                    realm.commitTransaction();
                    realm.close();

                    llamarFragmentPrincipal();
                } catch (Exception e){

                    // On failure, the open transaction is cancelled and the error is shown in the
                    // logout dialog, whose Aceptar wipes all data.
                    if (realm.isInTransaction()){
                        realm.cancelTransaction();
                    }

                    realm.close();

                    showAlertDialogCerrarSesion("Error", "Ocurrio un error al abrir pantalla principal: " + e.toString());

                }

            }

            // setCheckable(false) keeps the drawer item from staying highlighted after navigation.
            item.setCheckable(false);

        } else if (id == R.id.nav_tools) {

            llamarFragmentAjustes();
            item.setCheckable(false);

        } else if (id == R.id.nav_toolsPaquetes){

            llamarFragmentAjustesPaquetes();
            item.setCheckable(false);
        } else if (id == R.id.nav_laApp){

                llamarFragmentAcercaDe();
                item.setCheckable(false);

        } else if (id == R.id.nav_CerrarSesion) {

            showAlertDialogCerrarSesion("Cerrar sesión", "¿Estas seguro que deseas cerrar sesión?");
            item.setCheckable(false);

        }else if (id == R.id.nav_listaTemas) {

            abrirEnNavegador("http://app.example/lista-de-temas");
            item.setCheckable(false);
        }else if(id == R.id.soporte){
            ShowAlertDialogSoporte();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        item.setChecked(false);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Handles activity results with request codes 1 and 2. Code 1 with RESULT_OK refetches
     * packages, cards and subscriptions, like the toolbar reload for users whose status is not 1.
     * Code 2 with RESULT_OK reopens the settings fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        try {
            if (requestCode == 1) {
                if (resultCode == RESULT_OK){
                    consultarPaquetesPorUsuario = true;
                    consultarTarjetasDelDia = true;
                    consultarSucripciones = true;
                    ConsultarTodoService();
                    // Set after the chain has started. It is read only when the OS reply arrives,
                    // and that reply is delivered asynchronously.
                    fgAttachFragmentPrincipal = true;
                }
            }
            if (requestCode == 2) {
                if (resultCode == RESULT_OK){
                    llamarFragmentAjustes();
                }
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Error: ", Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_principal_activity, menu);
        return true;
    }

    /**
     * Toolbar reload. Users with status 1 only rebuild the principal fragment from stored data;
     * other users refetch packages, cards and subscriptions from the server, skipping the
     * configuration.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.recargarTarjetas){
            realm = Realm.getDefaultInstance();
            RealmResults<Usuario> usuarios = realm.where(Usuario.class).findAll();
            realm.close();
            // The status is read from the first stored Usuario row, not from the static
            // estatusUsuario.
            if(usuarios.get(0).getEstatus() == 1){
               atachDetachFragmentPrincipal();
               // The flag makes the next llamarFragmentPrincipal reattach the fragment again
               // instead of replacing it.
               recargarTarjetas = true;
            }else{
                consultarPaquetesPorUsuario = true;
                consultarTarjetasDelDia = true;
                consultarSucripciones = true;
                ConsultarTodoService();
                fgAttachFragmentPrincipal = true;
            }
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onErrorResponse(VolleyError error) {

        String sMensaje = "";

        // For OCA, OCP, OT and OS a failure still shows the principal screen, which dismisses the
        // progress dialog. The default branch, taken for any other code, only sets the message.
        switch (TipoConsultaServicio){
            case "OCA":
            {
                llamarFragmentPrincipal();
                sMensaje = "Error al obtener la configuracion| de la App. ";
                break;
            }
            case "OCP":
                llamarFragmentPrincipal();
                sMensaje = "Error al obtener la configuración de los paquetes. ";
                break;
            case "OT":
            case "OTDD":
                llamarFragmentPrincipal();
                sMensaje = "Error al obtener las tarjetas del día. ";
                break;
            case "OS":
                llamarFragmentPrincipal();
                sMensaje = "Error al obtener las suscripciones. ";
                break;
            default:
                sMensaje = "Datos de inicio de sesión incorrectos. ";
                break;
        }

        // A timeout is recognised by the error's string form. It replaces the step message with a
        // hint to use the reload icon.
        if (error.toString().equals("com.android.volley.TimeoutError")){
            sMensaje = "Se acabo el tiempo de la consulta. Por favor da clic en el icono de recargar de arriba";
        }

        // The toast shows the message followed by the error's string form.
        Toast.makeText(this, sMensaje + error.toString(), Toast.LENGTH_LONG).show();

    }

    /**
     * Handles every successful reply. The payload is the datos array, and the branch is chosen by
     * TipoConsultaServicio. Each data branch stores its rows in Realm and then either starts the
     * next flagged step or shows the principal fragment.
     */
    @Override
    public void onResponse(JSONObject response) {

        // optJSONArray returns null when datos is missing or is not an array. Each branch's first
        // json.toString then throws, and the outer catch shows the principal fragment.
        JSONArray json = response.optJSONArray("datos");

        try {

            switch (TipoConsultaServicio){

                // RTC: the reply counts as a success only when the data reduces to 1, for example
                // ["1"] or [1]. This case shows a toast and does not continue the chain.
                case "RTC": {

                    String mensaje = json.toString().replace("\"", "").
                            replace("[","").
                            replace("]", "");

                    if(mensaje.equals("1")){

                        Toast.makeText(this,
                                "Tu reporte se realizo exitosamente. Gracias por ser parte de Valrarel.",
                                Toast.LENGTH_LONG).show();

                    }
                    else{
                        Toast.makeText(this,
                                "Hubo un error al intentar realizar tu reporte, intenta de nuevo por favor",
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // OS: data that reduces to 0, for example ["0"], means no subscriptions. In that
                // case the stored subscriptions are kept and only a toast is shown.
                case "OS":
                    String sRegistros = json.toString().replace("\"", "").replace("[","").replace("]","");

                    if (sRegistros.equals("0")){
                        Toast.makeText(this, "No tienes suscripciones activas", Toast.LENGTH_LONG).show();
                    }else{
                        int tamaño = json.length();
                        // Stored subscriptions are replaced only when the reply has at least one
                        // row.
                        if (tamaño > 0){
                            if (realm.isInTransaction())
                                realm.cancelTransaction();
                            realm.beginTransaction();
                            realm.delete(Suscripcion.class);
                            realm.commitTransaction();
                        }

                        for (int i = 0; i < tamaño; i++) {

                            JSONObject json_tarjetas = json.getJSONObject(i);

                            Suscripcion suscripcion = new Suscripcion(json_tarjetas.optInt("ID_SUSCRIPCION"), clUsuario);
                            suscripcion.setClEstatus(json_tarjetas.optBoolean("CL_ESTATUS"));
                            suscripcion.setClTipoSuscripcion(json_tarjetas.optString("CL_TIPO_SUSCRIPCION"));
                            // Dates must be in yyyy-MM-dd HH:mm:ss. A missing field makes opt
                            // return null and toString throw, and a malformed one throws a
                            // ParseException. Both end in the outer catch, which skips the
                            // remaining rows and shows the principal fragment.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");



                            suscripcion.setFeInicio(sdf.parse(json_tarjetas.opt("FE_INICIO").toString()));
                            suscripcion.setFeFin(sdf.parse(json_tarjetas.opt("FE_FIN").toString()));
                            suscripcion.setTokenCompra(json_tarjetas.optString("CL_TOKEN_COMPRA"));
                            suscripcion.setIdPaquete(json_tarjetas.optInt("C_ID_PAQUETE"));


                            // The server sends these flags as integers. Only 1 becomes true, and
                            // the same holds for the two flags below.
                            int sSuscripcionVencida = json_tarjetas.optInt("SUSCRIPCION_VENCIDA");

                            if (sSuscripcionVencida == 1){
                                suscripcion.setSuscripcionVencida(true);
                            }
                            else{
                                suscripcion.setSuscripcionVencida(false);
                            }

                            suscripcion.setClUsuario(clUsuario);

                            suscripcion.setIdCSuscripcion(json_tarjetas.optString("ID_C_SUSCRIPCION"));
                            suscripcion.setIdOrdenCompra(json_tarjetas.optString("ID_ORDEN_COMPRA"));
                            suscripcion.setNoDiasConfirmarCompra(json_tarjetas.optInt("NO_DIAS_CONFIRMAR_COMPRA"));
                            suscripcion.setNoDiasProrroga(json_tarjetas.optInt("NO_DIAS_PRORROGA"));
                            suscripcion.setClVigencia(json_tarjetas.optString("CL_VIGENCIA"));

                            int clCompraAnticipada = json_tarjetas.optInt("CL_COMPRA_ANTICIPADA");
                            if (clCompraAnticipada == 1)
                                suscripcion.setClCompraAnticipada(true);
                            else
                                suscripcion.setClCompraAnticipada(false);

                            int fgCompraValidada = json_tarjetas.optInt("FG_COMPRA_VALIDADA");
                            if (fgCompraValidada == 1)
                                suscripcion.setFgCompraValidada(true);
                            else
                                suscripcion.setFgCompraValidada(false);

                            // The package name is copied from the stored package with the same id.
                            // When several match, the last one wins; when none match, no name is
                            // set. This relies on packages stored by an OCP step.
                            rrPaquetesPorUsuario = realm.where(PaquetePorUsuario.class).findAll();

                            for (int j = 0; j < rrPaquetesPorUsuario.size(); j++){

                                if (rrPaquetesPorUsuario.get(j).getIdPaquete() == suscripcion.getIdPaquete()){
                                    suscripcion.setNmPaquete(rrPaquetesPorUsuario.get(j).getNmPaquete());
                                }

                            }

                            // Each subscription is written in its own transaction, so rows saved
                            // before a later failure stay stored.
                            if (realm.isInTransaction())
                                realm.cancelTransaction();
                            realm.beginTransaction();
                            realm.copyToRealm(suscripcion);
                            realm.commitTransaction();

                        }
                    }

                        // OS is the last step, so the chain ends here, with or without
                        // subscriptions. fgAttachFragmentPrincipal forces the principal view to be
                        // rebuilt.
                        llamarFragmentPrincipal();

                        if (fgAttachFragmentPrincipal)
                            atachDetachFragmentPrincipal();


                    break;
                // OCA: stores the configuration from the first element of the data array. When
                // packages are flagged, it then writes the day boundary and starts the packages
                // step.
                case "OCA":

                    String sRegistroAuxiliar = json.toString().replace("\"", "").replace("[","").replace("]","");

                    // A reply of 0 means the user has no configuration, so the chain stops and the
                    // principal fragment is shown.
                    if (sRegistroAuxiliar.equals("0")){
                        Toast.makeText(this, "No existe configuracion general para este usuario", Toast.LENGTH_LONG).show();
                        llamarFragmentPrincipal();
                    }else{

                        int tamaño = json.length();

                        // The configuration is replaced only when the reply has rows. With an
                        // empty array, getJSONObject(0) below throws and the outer catch shows the
                        // principal fragment.
                        if (tamaño > 0){
                            if (realm.isInTransaction())
                                realm.cancelTransaction();
                            realm.beginTransaction();
                            realm.delete(ConfiguracionApp.class);
                            realm.commitTransaction();
                        }

                        JSONObject json_configApp = json.getJSONObject(0);

                        ConfiguracionApp configuracionApp = new ConfiguracionApp(clUsuario, json_configApp.optInt("ID_CONFIGURACION_APP"));
                        int clEstatusNotificacion = json_configApp.optInt("CL_ESTATUS_NOTIFICACION");

                        // Notification status: 0 means off, and any other value means on.
                        if (clEstatusNotificacion == 0){
                            configuracionApp.setClEstatusNotificaciones(false);
                        }else{
                            configuracionApp.setClEstatusNotificaciones(true);
                        }

                        // HR_INICIO_DIA must be a string in HH:mm:ss form for the day-boundary
                        // parsing; a non-string value makes the cast throw.
                        configuracionApp.setHoraIniciaDía((String) json_configApp.opt("HR_INICIO_DIA"));
                        configuracionApp.setHrNotificaciones((String) json_configApp.opt("HR_NOTIFICACIONES"));

                        try {
                            if (realm.isInTransaction())
                                realm.cancelTransaction();

                            realm.beginTransaction();

                            realm.copyToRealm(configuracionApp);
                            realm.commitTransaction();
                            // The configuration flag is cleared only after the row is committed.
                            consultarConfigApp = false;

                            // The first boundary date is written before the packages request, so a
                            // later start can detect a day change.
                            if (consultarPaquetesPorUsuario) {
                                insertarFeConsultaServicio(configuracionApp.getHoraIniciaDía());
                                consultarPaquetesServicio();
                                consultarPaquetesPorUsuario = false;
                            }else
                                llamarFragmentPrincipal();



                        } catch (Exception e) {
                            Toast.makeText(this, "Error. " + e.toString(), Toast.LENGTH_LONG).show();

                        }

                    }

                    break;

                // OCP: replaces the stored packages with those in the reply, then starts the cards
                // step when it is flagged.
                case "OCP":

                    String sRegistrosAuxiliar = json.toString().replace("\"", "").replace("[","").replace("]","");

                    if (sRegistrosAuxiliar.equals("0")){
                        Toast.makeText(this, "No existe configuracion de paquetes para ti", Toast.LENGTH_LONG).show();
                        llamarFragmentPrincipal();

                    }else{

                        int tamaño = json.length();

                        if (tamaño > 0){
                            if (realm.isInTransaction())
                                realm.cancelTransaction();

                            realm.beginTransaction();
                            realm.delete(PaquetePorUsuario.class);
                            realm.commitTransaction();
                        }

                        for (int i = 0; i < tamaño; i++) {

                            JSONObject json_paquete = json.getJSONObject(i);

                            PaquetePorUsuario configPaquete = new PaquetePorUsuario(json_paquete.optString("NM_PAQUETE"), clUsuario, json_paquete.optInt("ID_PAQUETE"));

                            configPaquete.setDescripcionDelPaquete(json_paquete.optString("DS_PAQUETE"));
                            configPaquete.setIdPaquete(json_paquete.optInt("ID_PAQUETE"));
                            configPaquete.setNoMaxMeses(json_paquete.optInt("NO_MAX_MESES"));
                            configPaquete.setNoMinMeses(json_paquete.optInt("NO_MIN_MESES"));
                            // NO_MESES_ACABAR is read as a string and parsed as a float. A missing
                            // or non-numeric value throws and ends in the outer catch.
                            configPaquete.setNoMesesACabar(Float.parseFloat(json_paquete.optString("NO_MESES_ACABAR")));
                            configPaquete.setNoTarjetasDia(json_paquete.optInt("NO_TARJETAS_DIA"));
                            configPaquete.setIdConfiguracionPaquete(json_paquete.optInt("ID_CONFIGURACION_PAQUETE"));
                            configPaquete.setNoTotalTarjetas(json_paquete.optInt("NO_TOTAL_TARJETAS"));

                            configPaquete.setNoMaxTarjetas(json_paquete.optInt("MAXIMO_DE_TARJETAS"));
                            configPaquete.setNoMinTarjetas(json_paquete.optInt("MINIMO_DE_TARJETAS"));
                            configPaquete.setIdConfiguracionApp(json_paquete.optInt("ID_CONFIGURACION_APP"));
                            configPaquete.setClPaquete(json_paquete.optString("CL_PAQUETE"));

                            configPaquete.setNoRepasosDia(json_paquete.optInt("NO_REPASOS_DIA"));

                            if (realm.isInTransaction())
                                realm.cancelTransaction();
                            realm.beginTransaction();
                            Object fecha = json_paquete.opt("FE_ULTIMA_CONSULTA_TARJETAS_NUEVAS");

                            // In org.json, JSONObject.NULL equals null, so a JSON null date is
                            // skipped and primerConsulta is not changed. A parsed date sets
                            // primerConsulta to false.
                            if (!fecha.equals(null)) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                configPaquete.setFeUltimaConsultaTarjetasNuevas(sdf.parse(fecha.toString()));
                                configPaquete.setPrimerConsulta(false);
                            }

                            realm.copyToRealm(configPaquete);
                            realm.commitTransaction();

                        }

                        if (consultarTarjetasDelDia) {
                            consultarTarjetasServicio();
                            consultarTarjetasDelDia = false;
                        }else
                            llamarFragmentPrincipal();


                    }
                    break;
                // OT: replaces the stored cards of the day, resets the ConsultaEnFragment flag,
                // then starts the subscriptions step when it is flagged. A reply that reduces to 0
                // keeps the stored cards but still runs the flag reset and continues the chain.
                case "OT":

                    String sRegistrosTarjetas = json.toString().replace("\"", "").replace("[","").replace("]","");

                    if (!sRegistrosTarjetas.equals("0")){



                    int tamaño = json.length();

                    if (tamaño > 0){
                        if (realm.isInTransaction())
                            realm.cancelTransaction();

                        realm.beginTransaction();
                        realm.delete(TarjetasDelDia.class);
                        realm.commitTransaction();
                    }

                    for (int i = 0; i < tamaño; i++) {

                        // Each card has its own try, so a malformed card shows a toast and is
                        // skipped while the rest are stored.
                        try {
                            JSONObject json_tarjetas = json.getJSONObject(i);

                            TarjetasDelDia tarjetasDelDia = new TarjetasDelDia(json_tarjetas.optInt("ID_TARJETA"));
                            tarjetasDelDia.setDsFuente(json_tarjetas.optString("DS_FUENTE"));
                            tarjetasDelDia.setDsPregunta(json_tarjetas.optString("DS_PREGUNTA"));
                            tarjetasDelDia.setDsTarjeta(json_tarjetas.optString("DS_TARJETA"));

                            Object fecha = json_tarjetas.opt("FE_FIN_OBTENCION_TARJETAS_VISTAS");

                            // Both dates are optional. A JSON null leaves the field unset, as in
                            // the OCP branch.
                            if (!fecha.equals(null)) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                tarjetasDelDia.setFeFinObtencionTarjetas(sdf.parse(fecha.toString()));
                            }

                            fecha = json_tarjetas.opt("FE_ULTIMA_REVISION");

                            if (!fecha.equals(null)) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                tarjetasDelDia.setFeUltimaRevision(sdf.parse(fecha.toString()));
                            }

                            tarjetasDelDia.setIdConfigPaquete(json_tarjetas.optInt("ID_CONFIG_PAQUETE"));

                            tarjetasDelDia.setNoRespuestasCorrectasConsecutivas(json_tarjetas.optInt("NO_RESPUESTAS_CORRECTAS_CONSECUTIVAS"));
                            tarjetasDelDia.setIdKPaquete(json_tarjetas.optInt("ID_PAQUETE_K"));
                            tarjetasDelDia.setIdPaquete(json_tarjetas.optInt("ID_PAQUETE"));
                            tarjetasDelDia.setNbImagen(json_tarjetas.optString("NB_IMAGEN"));
                            tarjetasDelDia.setNoCalificacion(json_tarjetas.optInt("NO_CALIFICACION"));
                            tarjetasDelDia.setNoFacilidad(json_tarjetas.optDouble("NO_FACILIDAD"));
                            tarjetasDelDia.setTipoTarjeta(json_tarjetas.optString("TIPO_TARJETA"));

                            // Cards of type NUEVA get primerCalificacion set to true. Other types
                            // are left as the model creates them.
                            if (tarjetasDelDia.getTipoTarjeta().equals("NUEVA"))
                                tarjetasDelDia.setPrimerCalificacion(true);

                            if (realm.isInTransaction())
                                realm.cancelTransaction();
                            realm.beginTransaction();
                            realm.copyToRealm(tarjetasDelDia);
                            realm.commitTransaction();

                        } catch (Exception e) {
                            Toast.makeText(this, "Error: " + e.toString(), Toast.LENGTH_LONG).show();
                        }


                    }

                    }//FIN SI REGISTROS NO VACIOS


                    // The flag row is rewritten only when it is true. After that, the next
                    // onCreate no longer forces a refetch because of it.
                    if (realm.isInTransaction())
                        realm.cancelTransaction();
                    realm.beginTransaction();

                    if (realm.where(ConsultaEnFragment.class).count() > 0){

                        rrConsultaEnFragment = realm.where(ConsultaEnFragment.class).findAll();
                        if (rrConsultaEnFragment.get(0).isConsultaEnFragment()){
                            realm.delete(ConsultaEnFragment.class);
                            ConsultaEnFragment consultaEnFragment = new ConsultaEnFragment(false);
                            realm.copyToRealm(consultaEnFragment);
                        }

                    }

                    realm.commitTransaction();

                    if (consultarSucripciones) {
                        consultarSuscripcionesServicio();
                        consultarSucripciones = false;
                    }else
                        llamarFragmentPrincipal();

                break;
            }

        }catch (Exception e) {
            // Any exception outside the per-card try, including a missing datos array, ends the
            // chain here on the principal fragment, which also hides the progress dialog.
            Toast.makeText(this, "Error. " + e.toString(), Toast.LENGTH_LONG).show();
            llamarFragmentPrincipal();
        }

    }
}
