/*
 * Drives login and password recovery against the login service with Volley, acting as its own
 * success and error listener. Ingresar validates the fields and calls iniciarSesion. The recovery
 * link runs RecuperarContraseña and ConsultarUsuario, then enviarCorreo once the user confirms in
 * a dialog. Every request shares one onResponse, which tells the flows apart by
 * TipoConsultaServicio, set just before each request. A response is therefore read according to
 * whatever that field holds when it arrives. A successful login stores the user in Realm, hands
 * its Firebase token to the messaging service and opens PrincipalActivity.
 */
package com.valrarel.appmemodi;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.valrarel.appmemodi.models.Usuario;
import com.valrarel.appmemodi.services.ServicioMensajesFireBase;

import io.realm.Realm;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class InicioSesionFragment extends Fragment implements Response.Listener<JSONObject>,Response.ErrorListener {

    //Botones
    private Button btnRegistro;
    private  Button btnIngresar;

    //UI
    private ProgressDialog progressDialog;
    private TextView txtRecuperarContraseña;
    /**
     * Address shown in the 1001 confirmation. Only enviarCorreo assigns it, so it stays empty
     * until a recovery mail has been requested.
     */
    private String correoRecuperacion = "";
    private View view;

    //Volley
    private RequestQueue rq;
    private JsonRequest jrq;

    //Objeto
    private Common cm = new Common();

    /**
     * Kind of the most recent request: CU2 for login, RC for both recovery requests. onResponse
     * switches on it, and values it does not list lead to no action.
     */
    private String TipoConsultaServicio = "";
    //Realm
    Realm realm;

    private Boolean insertConfigOK;
    public InicioSesionFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getArguments() must not be null. The default only covers a missing key.
        insertConfigOK = getArguments().getBoolean("insertConfigOK",true);
        progressDialog = new ProgressDialog(getContext(), R.style.AppCompatAlertDialogStyle);
        getActivity().setTitle(R.string.Iniciar_sesion);
        // This queue is reused by the login and lookup requests; enviarCorreo fetches it again.
        rq = Utilities.obtenerColaPeticiones(getContext());

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_inicio_sesion, container, false);
        btnIngresar = view.findViewById(R.id.btnIngresar);
        btnRegistro = view.findViewById(R.id.btnRegistrar);
        txtRecuperarContraseña = view.findViewById(R.id.txtRecuperarContraseña);
        // FROM_HTML_MODE_LEGACY exists from API 24; older devices use the one-argument fromHtml.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            txtRecuperarContraseña.setText(Html.fromHtml("¿Olvidaste tu contraseña? Recupérala <b><u>aquí</u></b>",Html.FROM_HTML_MODE_LEGACY));
        } else {
            txtRecuperarContraseña.setText(Html.fromHtml("¿Olvidaste tu contraseña? Recupérala <b><u>aquí</u></b>"));
        }

        btnIngresar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    Ingresar();
            }
        });
        btnRegistro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AbrirRegistro();
            }
        });
        txtRecuperarContraseña.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RecuperarContraseña();
            }
        });
        return view;
    }

    /**
     * Runs only after a successful login. The Realm write is committed and closed before the
     * intent starts, so MainActivity finds this stored user on its next launch and skips the start
     * flow.
     */
    public void abrirPantallaPrincial(Usuario objUsuario) {
        //Realm
        realm =  Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.copyToRealm(objUsuario);
        realm.commitTransaction();
        realm.close();
        //Comparar el token de FireBase con el del servidor
        ServicioMensajesFireBase mensajesFireBase = new ServicioMensajesFireBase();
        // The context is set before ComnpararTokenConServer is called with the token returned in
        // the login response.
        mensajesFireBase.setContext(getContext());
        mensajesFireBase.ComnpararTokenConServer(objUsuario.getTokenFireBase());

        //pantalla
        Intent intent = new Intent(getContext(), PrincipalActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a PrincipalActivity already on the stack instead of
        // adding another. The finish() below removes the start activity, so Back does not return
        // to login.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(PrincipalActivity.nombre,objUsuario.getNombre());
        intent.putExtra(PrincipalActivity.clUsuario,objUsuario.getUsuario());
        // Here primerAcceso is set to 1. MainActivity's stored-user path sends estatusUsuario and
        // bloqueoPorActivacion instead.
        intent.putExtra(PrincipalActivity.primerAcceso,"1");
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Shows a progress dialog, validates the input, checks connectivity and starts the login
     * request. On a validation failure or no connection the dialog is dismissed here. Otherwise it
     * stays up until onResponse or onErrorResponse dismisses it.
     */
    public void Ingresar(){
        progressDialog.setMessage("Iniciando sesión");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        Button loginButton = getActivity().findViewById(R.id.btnIngresar);
        loginButton.setEnabled(false);

        if(validarDatos()){
            if(Utilities.isOnline(this.getContext())) {
                iniciarSesion();
            }
            else {
                Toast.makeText(getContext(), "No se puede procesar tu solicitud, verifica tu conexión a internet.", Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        }
        else {
            progressDialog.dismiss();
        }
        // Re-enabled as soon as the request is queued, not when it completes, because Volley runs
        // it asynchronously.
        loginButton.setEnabled(true);
    }

    public void AbrirRegistro(){
        RegistroFragment registroFragment = new RegistroFragment();
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.entrar_por_derecha,R.anim.entrar_ala_derecha,R.anim.entrar_por_derecha,R.anim.entrar_ala_derecha)
                .replace(R.id.escenarioComienzaAhora, registroFragment)
                .addToBackStack(null)
                .commit();
    }

    private boolean validarDatos() {
        // Only the user field is trimmed. The password is checked as typed, so a password made
        // only of spaces passes.
        String usuario =  ((EditText) view.findViewById(R.id.txtUsuarioLogin)).getText().toString().trim();
        String contraseña =  ((EditText) view.findViewById(R.id.etContreseñaLogin)).getText().toString();

        if(usuario.isEmpty()) {
            Toast.makeText(this.getContext(), "Favor de ingresar su correo", Toast.LENGTH_SHORT).show();
            return false;
        }

        if(contraseña.isEmpty()) {
            Toast.makeText(this.getContext(), "Favor de ingresar la contraseña", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Recovery needs only the email field, so the password is not checked here.
     */
    private boolean validarUsuario() {
        String usuario =  ((EditText) view.findViewById(R.id.txtUsuarioLogin)).getText().toString().trim();
        if(usuario.isEmpty()) {
            Toast.makeText(getContext(), "Por favor ingresa tu correo", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
    @Override
    public void onErrorResponse(VolleyError error) {
        // An error on any of the three requests (login, lookup or mail) ends in this same
        // login-error toast.
        progressDialog.dismiss();
        Toast.makeText(getContext(),"Hubo un error al iniciar sesion, intenta de nuevo por favor. ",Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onResponse(JSONObject response) {
        // If datos is absent, json is null. The toString below then throws inside the try, and the
        // exception is only printed.
        JSONArray json = response.optJSONArray("datos");
        try {
            progressDialog.dismiss();
            // Flattens the array so status codes can be compared: ["0"] or [0] becomes 0, and
            // ["1001"] becomes 1001. An array holding a user object matches neither and falls
            // through to the parsing branch.
            String clResutltadoServicio = json.toString().replace("\"", "").replace("[", "").replace("]", "");
            if (clResutltadoServicio.equals("0")) {
                //No se encuentra el usuario con ese correo
                Toast.makeText(getContext(), "No existe cuenta con este correo, verifícalo o crea una cuenta.", Toast.LENGTH_LONG).show();
            }
            else if (clResutltadoServicio.equals("1001")) {
                // correoRecuperacion is set by enviarCorreo before its request, so this names the
                // address the mail was requested for.
                showAlertDialogBtnOk("Contraseña", "Enviamos un correo a " + correoRecuperacion +", con la contraseña. Si tienes algún problema puedes escribirnos a " +cm.correoValrarel+" para ayudarte de inmediato.." );
            }
            else {
                // Only the first element is read as the user record. optString and optInt give
                // empty or 0 for missing keys. getInt for BLOQUEO_POR_ACTIVACION, however, throws
                // when that key is missing or not numeric, and parsing ends in the catch.
                JSONObject jsonObject = json.getJSONObject(0);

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
                usuario.setBloquePorActivacion(jsonObject.getInt("BLOQUEO_POR_ACTIVACION"));
                usuario.setTokenFireBase(jsonObject.optString("CL_TOKEN_FIREBASE"));
                // True only when USUARIO_AUTENTIFICADO is exactly 1; a missing key yields 0, so
                // false.
                usuario.setUsuarioAutentificado(jsonObject.optInt("USUARIO_AUTENTIFICADO") == 1);
                // RC asks the user to confirm sending the recovery mail for the returned account.
                // CU2 handles the outcome of a login.
                switch (TipoConsultaServicio){
                    case "RC":
                        ConfirmarEnviarCorreo(usuario);
                        break;
                    case "CU2":
                        if(usuario.isUsuarioAutentificado()){
                            // Statuses 1 and 2 both log in, with 1 adding a reminder to validate
                            // by email. Status 3 reports an inactive account. Any other status
                            // does nothing and leaves the user on this screen.
                            if(usuario.getEstatus()==1){
                                Toast.makeText(getContext(), "Bienvenido "+ usuario.getNombre()+". Recuerde que aun debe validar su cuenta por correo.", Toast.LENGTH_LONG).show();
                                abrirPantallaPrincial(usuario);
                            }
                            if(usuario.getEstatus()==2){
                                Toast.makeText(getContext(), "Bienvenido "+ usuario.getNombre(), Toast.LENGTH_LONG).show();
                                abrirPantallaPrincial(usuario);
                            }
                            if(usuario.getEstatus()==3){
                                Toast.makeText(getContext(), "Cuenta inactiva. Intente con otra, o de lo contrario contacte a soporte", Toast.LENGTH_LONG).show();
                            }
                        }
                        else{
                            Toast.makeText(getContext(), "Tu contraseña es incorrecta, verifícala por favor. Si tienes problemas estamos en "+cm.correoValrarel, Toast.LENGTH_LONG).show();
                        }
                        break;
                }
            }
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Uses the same dialog and button handling as Ingresar, but validates only the email and
     * starts the user lookup.
     */
    public void RecuperarContraseña(){
        progressDialog.setMessage("Procesando");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        Button loginButton = view.findViewById(R.id.btnIngresar);
        loginButton.setEnabled(false);

        if(validarUsuario() ){
            if(Utilities.isOnline(this.getContext())) {
                ConsultarUsuario();
            }
            else {
                Toast.makeText(getContext(), "No se puede procesar tu solicitud, verifica tu conexión a internet.", Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        }
        else {
            progressDialog.dismiss();
        }
        loginButton.setEnabled(true);
    }

    private void ConsultarUsuario() {
        try{
            //Preparar
            TipoConsultaServicio = cm.TipoRCEnviarMail;
            String usuario =  ((EditText) view.findViewById(R.id.txtUsuarioLogin)).getText().toString().trim();
            // The lookup needs no password, so the fixed value NA is sent as pwd.
            String pwd =  "NA";

            //Login
            String sitioServicio = cm.linkLogin + "?user="+URLEncoder.encode(usuario, "UTF-8")+"&pwd="+pwd+"&accion="+TipoConsultaServicio+"&ambiente="+cm.Ambiente;

            //Ejecutar servicio
            jrq = new JsonObjectRequest(Request.Method.GET, sitioServicio, null, this, this);
            // With TipoConsultaServicio at RC, onResponse answers a user record with the send-mail
            // confirmation dialog.
            rq.add(jrq);
            }
        catch (Exception ex){ Toast.makeText(getContext(), "Error: "+ex.getMessage(), Toast.LENGTH_SHORT).show(); }
    }

    private void ConfirmarEnviarCorreo(final Usuario usuario) {
        showAlertDialogEnviarCorreo("Enviar Correo", "Se enviará un correo con la contraseña a " + usuario.getCorreo() + ".<br> Puede tardar hasta 30 minutos. Si tienes problemas, estamos en soporte@ejemplo.example.", usuario);
    }

    private void iniciarSesion() {
        try{
            //Preparar
            TipoConsultaServicio = "CU2";
            String usuario =  ((EditText) view.findViewById(R.id.txtUsuarioLogin)).getText().toString().trim();
            // The encrypted password goes into the query string unencoded except for plus signs.
            // Those become %2B so the server does not decode them as spaces.
            String pwd =  Utilities.encrypt(((EditText) view.findViewById(R.id.etContreseñaLogin)).getText().toString()).replace("+","%2B");

            //Login
            String sitioServicio = cm.linkLogin + "?user=" + URLEncoder.encode(usuario, "UTF-8") + "&accion=" + TipoConsultaServicio + "&pwd=" + pwd;

            //Ejecutar servicio
            jrq = new JsonObjectRequest(Request.Method.GET, sitioServicio, null, this, this);
            rq.add(jrq);
        }
        catch (Exception ex){ Toast.makeText(getContext(), "Error: "+ex.getMessage(), Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Builds an HTML-formatted confirmation: Enviar calls enviarCorreo and Cancelar just closes.
     * Button colors are set in onShow because getButton returns the buttons only after the dialog
     * has been shown.
     */
    private void showAlertDialogEnviarCorreo(String title, String message, final Usuario usuario) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            if (title != null) builder.setTitle(title);
            if (message != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    builder.setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    builder.setMessage(Html.fromHtml(message));
                }
            }
            builder.setView(LayoutInflater.from(this.getContext()).inflate(R.layout.dialog_generico, null));
            builder.setPositiveButton("Enviar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    enviarCorreo(usuario);
                }
            });
            builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) { }
            });
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.rgb(121, 134, 203));
                }
            });
            // Touching outside does not close the dialog, so the user must pick Enviar or
            // Cancelar.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
        catch (Exception ex){
            ex.toString();
        }
    }

    /**
     * Information-only variant with a single Ok button. Unlike the send dialog, touching outside
     * closes it.
     */
    private void showAlertDialogBtnOk(String title, String message) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getContext());
            if (title != null) builder.setTitle(title);
            if (message != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    builder.setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    builder.setMessage(Html.fromHtml(message));
                }
            }
            builder.setView(LayoutInflater.from(this.getContext()).inflate(R.layout.dialog_generico, null));
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) { }
            });
            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.rgb(121, 134, 203));
                }
            });
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
        catch (Exception ex){
            ex.toString();
        }
    }

    /**
     * Sends the user name, the decrypted stored password, the request kind, the environment and
     * the email to the mail endpoint, URL-encoding the user values. correoRecuperacion is assigned
     * before queuing so the 1001 branch of onResponse can show it.
     */
    private void enviarCorreo(final  Usuario usuario){
        try{
            //Preparar
            TipoConsultaServicio = cm.TipoRCEnviarMail;
            String contraseñaDecrypt = Utilities.decrypt(usuario.getContraeña());
            correoRecuperacion = usuario.getCorreo();

            //Enviar correo
            String sitioServicio = cm.linkEnviarCorreo+"?user="+URLEncoder.encode(usuario.getUsuario(), "UTF-8")+"&contrasena="+URLEncoder.encode(contraseñaDecrypt, "UTF-8")+"&tipo="+TipoConsultaServicio+"&ambiente="+cm.Ambiente+"&correo="+URLEncoder.encode(usuario.getCorreo(), "UTF-8");

            //Ejecutar servicio
            jrq = new JsonObjectRequest(Request.Method.GET,sitioServicio, null, this, this);
            // Fetches the queue again rather than relying on the one obtained in onCreateView.
            rq = Utilities.obtenerColaPeticiones(getContext());
            rq.add(jrq);
        }
        catch (Exception ex){ Toast.makeText(getContext(), "Error: "+ex.getMessage(), Toast.LENGTH_SHORT).show(); }
    }

}
