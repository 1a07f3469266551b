/*
 * Collects a registration form, checks it field by field, and sends it as a GET request through
 * Volley, with this fragment acting as both the success and the error listener. onCreateView
 * inflates the form, fills the status spinner, wires the two buttons and obtains the request
 * queue. Guardar runs validarDatos and, when the device is online, RegistrarUsuario, which builds
 * the query URL and queues the request. The progress dialog shown by Guardar stays open while the
 * request is in flight, and onResponse or onErrorResponse closes it. When a new account is
 * created, the form is cleared and control passes to InicioSesionFragment through IniciaSesion.
 */
package com.valrarel.appmemodi;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.valrarel.appmemodi.models.Usuario;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class RegistroFragment extends Fragment implements Response.Listener<JSONObject>, Response.ErrorListener {
    private Button btnInicioSesion;
    private Button btnRegistro;
    private Toast toastMensaje;
    private Spinner opciones;
    private Context context;
    private View view;

    private ProgressDialog progressDialog;
    private Button btnRegistrar;

    private JsonRequest jrq;
    /**
     * rq is assigned only in onCreateView, so RegistrarUsuario can queue requests only after the
     * view has been created; jrq keeps just the most recent request built.
     */
    private RequestQueue rq;

    /**
     * Supplies the base registration link and the environment and mail-type values that
     * RegistrarUsuario appends to the query string.
     */
    private Common cm = new Common();
    public RegistroFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // One dialog is created per view and reused by every save attempt; Guardar sets its
        // message and shows it each time.
        progressDialog = new ProgressDialog(getContext(), R.style.AppCompatAlertDialogStyle);
        context = getContext();
        getActivity().setTitle(R.string.Registro);
        view = inflater.inflate(R.layout.fragment_registro, container, false);
        opciones = view.findViewById(R.id.sp01);

        // The spinner's entries come from R.array.opciones; validarDatos and RegistrarUsuario both
        // read the selected entry's text.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                context,
                R.array.opciones,
                android.R.layout.simple_selectable_list_item
        );

        opciones.setAdapter(adapter);
        ((EditText) view.findViewById(R.id.txtNombre)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        ((EditText) view.findViewById(R.id.txtPais)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        ((EditText) view.findViewById(R.id.txtUniversidad)).setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);


        btnInicioSesion = view.findViewById(R.id.btnIniciaSesionFR);
        btnRegistro = view.findViewById(R.id.btnRegistrarF);
        btnRegistro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Guardar();
            }
        });

        btnInicioSesion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IniciaSesion(true);
            }
        });

        rq = Utilities.obtenerColaPeticiones(context); /*Agregar nuestra cola de peticiones*/
        return view;
    }

    /**
     * The dialog is shown before validation, so every path has to close it: the invalid and
     * offline branches dismiss it here, while a queued request leaves it open for onResponse or
     * onErrorResponse. The button is disabled only while this call runs, because Volley delivers
     * the answer later through the callbacks.
     */
    public void Guardar() {

        progressDialog.setMessage("Guardando");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
        // Looks the button up in the activity rather than in view; it has the same id as
        // btnRegistro.
        final Button btn = getActivity().findViewById(R.id.btnRegistrarF);
        btn.setEnabled(false);
        if (validarDatos()) {
            if (Utilities.isOnline(context)) {
                RegistrarUsuario();
            } else {
                Toast.makeText(context, "No se puede procesar tu solicitud, verifica tu conexión a internet.", Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        }else{
            progressDialog.dismiss();
        }
        btn.setEnabled(true);
    }

    /**
     * Clears the form, then replaces the escenarioComienzaAhora container with a new
     * InicioSesionFragment and passes insertConfigOK in its arguments. The transaction is added to
     * the back stack, so Back returns to this form. The login button passes true, and a successful
     * registration passes the server's CONFIG_OK flag.
     */
    public void IniciaSesion(Boolean insertConfigOK) {

        // Primero borrar las cajas
        limpiarCajas();
        Bundle bundle = new Bundle();
        bundle.putBoolean("insertConfigOK", insertConfigOK);
        Fragment fragment = new InicioSesionFragment();
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.entrar_por_derecha, R.anim.entrar_ala_derecha,
                R.anim.entrar_por_derecha, R.anim.entrar_ala_derecha);
        transaction.replace(R.id.escenarioComienzaAhora, fragment).addToBackStack(null).commit();
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, which shows one toast and
     * returns false. For example, an empty name is reported even when every other field is empty
     * too. txtUsuario and txtCorreo must both be non-empty, match Patterns.EMAIL_ADDRESS and be
     * equal after trimming. The passwords are not trimmed, so a trailing space counts toward the
     * length and then fails the character check.
     */
    public boolean validarDatos() {
        EditText usuario = getView().findViewById(R.id.txtUsuario);
        String strUsuario =  usuario.getText().toString().trim();

        EditText nombre = getView().findViewById(R.id.txtNombre);
        String strNombre = nombre.getText().toString().trim();

        EditText correo = getView().findViewById(R.id.txtCorreo);
        String strCorreo = correo.getText().toString().trim();

        EditText universidad = getView().findViewById(R.id.txtUniversidad);
        String strUniversidad = universidad.getText().toString().trim();

        EditText pais = getView().findViewById(R.id.txtPais);
        String strPais = pais.getText().toString().trim();

        EditText contraseña = getView().findViewById(R.id.contreseñaHint);
        String strContraseña = contraseña.getText().toString();

        EditText confirmar_contraseña = getView().findViewById(R.id.etConfirmarContraseñaHint);
        String strConfirmarContraseña = confirmar_contraseña.getText().toString();

        Spinner cbEstatus = getView().findViewById(R.id.sp01);
        // getSelectedItem is non-null here because the adapter from R.array.opciones is attached
        // in onCreateView.
        String strCbEstatus = cbEstatus.getSelectedItem().toString();

        if (strNombre.isEmpty()) {
            Toast.makeText(context, "Favor de ingresar el nombre", Toast.LENGTH_SHORT).show();
            return false;
        } else
        if (strUsuario.isEmpty()) {
            Toast.makeText(context, "Favor de ingresar el correo", Toast.LENGTH_SHORT).show();
            return false;
        } else
        if (strCorreo.isEmpty()) {
            Toast.makeText(context, "Favor de confirmar el correo", Toast.LENGTH_SHORT).show();
            return false;
        } else
        if (strUniversidad.isEmpty()) {
            Toast.makeText(context, "Favor de ingresar la universidad", Toast.LENGTH_SHORT).show();
            return false;
        } else
        if (strCbEstatus.isEmpty()) {
            Toast.makeText(context, "Favor de ingresar el estado actual", Toast.LENGTH_SHORT).show();
            return false;
        } else
        if (strPais.isEmpty()) {
            Toast.makeText(context, "Favor de ingresar el pais", Toast.LENGTH_SHORT).show();
            return false;
        } else
        if (strContraseña.isEmpty()) {
            Toast.makeText(context, "Favor de ingresar la contraseña", Toast.LENGTH_SHORT).show();
            return false;
        } else
        if (strConfirmarContraseña.isEmpty()) {
            Toast.makeText(context, "Favor de ingresar la contraseña nuevamente", Toast.LENGTH_SHORT).show();
            return false;
        } else
        if (!strContraseña.equals(strConfirmarContraseña)) {
            Toast.makeText(context, "Las contraseñas no coinciden, Favor de verificar", Toast.LENGTH_SHORT).show();
            return false;
        }else
        if (!Patterns.EMAIL_ADDRESS.matcher(strUsuario).matches()) {
            Toast.makeText(context, "Debe ingresar un correo válido verifique.", Toast.LENGTH_SHORT).show();
            return false;
        }else
        if (!Patterns.EMAIL_ADDRESS.matcher(strCorreo).matches()) {
            Toast.makeText(context, "Debe ingresar un correo válido.", Toast.LENGTH_SHORT).show();
            return false;
        }else
        if (!strUsuario.equals(strCorreo)) {
            Toast.makeText(context, "Los correos no coinciden, Favor de verificar", Toast.LENGTH_SHORT).show();
            return false;
        }else
        if (strContraseña.length() < 8) {
            Toast.makeText(context, "La contraseña debe tener al menos 8 caracteres.", Toast.LENGTH_SHORT).show();
            return false;
        }else
        if(!ValidaCaracteresEspeciales(strContraseña)) {
            Toast.makeText(context, "Verifica tu contraseña, solo se aceptan mayusculas, miusculas, \".\" y \"_\"", Toast.LENGTH_LONG).show();
            return false;
        }else
        if(!ValidaCaracteresEspeciales(strConfirmarContraseña)) {
            Toast.makeText(context, "Verifica tu contraseña, solo se aceptan mayusculas, miusculas, \".\" y \"_\"", Toast.LENGTH_LONG).show();
            return false;
        }

        return true;
    }

    /**
     * Accepts digits, anything Character.isAlphabetic treats as a letter (including accented and
     * other non-ASCII letters), '.' and '_'. At the first other character it sets i to the length
     * so the loop ends, and it returns false. For example, "clave_01" passes and "clave-01" stops
     * at '-'. An empty string returns true, but validarDatos rejects empty passwords before
     * calling this.
     */
    private boolean ValidaCaracteresEspeciales(String palabra) {
        boolean valido =true;
        for(int i=0;i<palabra.length();i++) {
            if ((!Character.isDigit(palabra.charAt(i))) &&  (!Character.isAlphabetic(palabra.charAt(i))) && (palabra.charAt(i) != '.') && (palabra.charAt(i) != '_'))
            {
                i = palabra.length();
                valido = false;
            }
        }
        return valido;
    }
    
    @Override
    public void onErrorResponse(VolleyError error) {
        progressDialog.dismiss();
        // The VolleyError text is appended to the message, so the toast shows both the generic
        // notice and the error's description.
        Toast toast = Toast.makeText(context, "No se pudo completar tu registro, intenta nuevamente por favor. "+error.toString(), Toast.LENGTH_LONG);
        error.printStackTrace();
        toast.show();
    }

    /**
     * Reads only the first object of the "datos" array. A CL_EXISTE value of 1 means the account
     * already exists and keeps the form as typed. Otherwise the form is cleared and IniciaSesion
     * receives true only when CONFIG_OK is the string "1". If "datos" is missing, optJSONArray
     * returns null and getJSONObject throws inside the try, so the generic toast appears after the
     * dialog has already been dismissed.
     */
    @Override
    public void onResponse(JSONObject response) {
        Usuario usu = new Usuario();
        JSONArray datosJson = response.optJSONArray("datos");

        try {
            progressDialog.dismiss();
            JSONObject jsonobject = datosJson.getJSONObject(0);
            usu.setExiste(jsonobject.optInt("CL_EXISTE"));
            usu.setInsertConfigOK(jsonobject.optString("CONFIG_OK").equals("1"));

            if(usu.getExiste() == 1)
            {
                toastMensaje = Toast.makeText(context, "Ya existe un usuario registrado con esta cuenta y/o nombre de usuario." +
                        "Intenta de nuevo o ve a Iniciar sesion.", Toast.LENGTH_LONG);
                toastMensaje.show();
            }
            else{
                toastMensaje = Toast.makeText(context, "Se creó tu usuario correctamente.", Toast.LENGTH_LONG);
                toastMensaje.show();
                limpiarCajas();
                IniciaSesion(usu.isInsertConfigOK());
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "No se pudo completar tu registro, intenta nuevamente por favor.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses getView, so it works only while the fragment's view exists; the spinner goes back to
     * its first entry instead of being emptied.
     */
    private void limpiarCajas() {
        ((EditText) getView().findViewById(R.id.txtUsuario)).setText("");
        ((EditText) getView().findViewById(R.id.txtNombre)).setText("");
        ((EditText) getView().findViewById(R.id.txtCorreo)).setText("");
        ((EditText) getView().findViewById(R.id.txtUniversidad)).setText("");
        ((EditText) getView().findViewById(R.id.txtPais)).setText("");
        ((EditText) getView().findViewById(R.id.contreseñaHint)).setText("");
        ((EditText) getView().findViewById(R.id.etConfirmarContraseñaHint)).setText("");
        ((Spinner) getView().findViewById(R.id.sp01)).setSelection(0);
    }


    /**
     * Reads the same fields as validarDatos, again trimming all but the password, and sends them
     * as query parameters. Any exception while building the URL, such as an encoding or encryption
     * failure, shows its message in a toast and queues no request.
     */
    private void RegistrarUsuario() {
        String serverURL = "";
        try {
            EditText usuario = getView().findViewById(R.id.txtUsuario);
            String strUsuario =  usuario.getText().toString().trim();

            EditText nombre = getView().findViewById(R.id.txtNombre);
            String strNombre = nombre.getText().toString().trim();

            EditText correo = getView().findViewById(R.id.txtCorreo);
            String strCorreo = correo.getText().toString().trim();

            EditText universidad = getView().findViewById(R.id.txtUniversidad);
            String strUniversidad = universidad.getText().toString().trim();

            EditText pais = getView().findViewById(R.id.txtPais);
            String strPais = pais.getText().toString().trim();

            EditText contraseña = getView().findViewById(R.id.contreseñaHint);
            String strContraseña = contraseña.getText().toString();

            Spinner estatus = getView().findViewById(R.id.sp01);
            String strEstatus = estatus.getSelectedItem().toString();

            // In a query string a literal '+' is read as a space, so each '+' in the encrypted
            // password is written as %2B to keep it intact.
            String fcontraseña = Utilities.encrypt(strContraseña).replace("+", "%2B");

            // Free text is encoded so it cannot add or change query parameters
            serverURL = cm.linkRegistro + "?user=" + URLEncoder.encode(strUsuario, "UTF-8")+
                    "&nombre="+URLEncoder.encode(strNombre, "UTF-8")+
                    "&correo="+URLEncoder.encode(strCorreo, "UTF-8")+
                    "&estadoActual="+strEstatus+
                    "&universidad="+URLEncoder.encode(strUniversidad, "UTF-8")+
                    "&pais="+URLEncoder.encode(strPais, "UTF-8")+
                    "&estatus=1" +
                    "&ambiente=" + cm.Ambiente +
                    "&tipo=" + cm.TipoBBEnviarMail +
                    "&pwd=" + fcontraseña;
            // URLEncoder turns spaces into '+', so any spaces left here come from the parts not
            // passed through it: the spinner text and the values from cm. For example, "a b"
            // becomes "a%20b".
            serverURL = serverURL.replace(" ","%20");

            // Sends a GET with no body; this fragment receives both the parsed JSONObject and any
            // VolleyError.
            jrq = new JsonObjectRequest(Request.Method.GET, serverURL, null, this,this);
            rq.add(jrq);
        } catch (Exception e) {
            Toast.makeText(context, "Error: "+e.getMessage(),  Toast.LENGTH_SHORT).show();
        }
    }


    public void abrirPantallaInicioSesion() {
    }

}
