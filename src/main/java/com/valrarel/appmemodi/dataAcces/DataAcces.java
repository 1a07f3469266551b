/*
 * Sends GET requests to two web service endpoints, built from the one user stored in the local
 * Realm database, and handles both replies in one shared listener. ActualizarInfoUsuario asks for
 * the account, and onResponse replaces the stored user with the one returned.
 * ActualizarTokeFirebase sends a new push token with an action code given by the caller. The field
 * TipoConsultaServicio carries the action code from the request method to onResponse, which
 * switches on whatever value it holds when the reply arrives. Connection failures and exceptions
 * end in a short Toast on the given context.
 */
package com.valrarel.appmemodi.dataAcces;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.valrarel.appmemodi.Common;
import com.valrarel.appmemodi.Utilities;
import com.valrarel.appmemodi.models.Usuario;

import io.realm.Realm;
import io.realm.RealmResults;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataAcces implements Response.Listener<JSONObject>, Response.ErrorListener {

    // Propiedades
    private RequestQueue rq;
    private JsonRequest jrq;
    private Activity activity;
    /**
     * Action code of the last request sent; onResponse reads it to choose how to parse the reply,
     * so it must hold the code of the request whose reply is being handled.
     */
    private String TipoConsultaServicio = "";
    private Realm realm;
    /**
     * Supplies the base URLs linkLogin and linkUsuario used to build each request.
     */
    private Common cm = new Common();
    /**
     * Used to get the request queue and to show every Toast.
     */
    private Context context;

    //Constructor
    public DataAcces(Context context) {
        this.context = context;
    }

    // Metodo para hacer una peticion contra este servicio y obtener la informacion de un usuario necesario para realizar el inicio de sesion
    public void ActualizarInfoUsuario() {
        // Set before the request goes out so that onResponse takes the "CU" branch.
        TipoConsultaServicio = "CU"; // CU -> CUENTA
        try {

            // Obtenemos los datos de la base de datos local
            realm = Realm.getDefaultInstance();
            realm.beginTransaction();
            RealmResults<Usuario> usuarios = realm.where(Usuario.class).findAll();
            realm.commitTransaction();
            // Only the first stored user is read; with no stored user, get(0) throws and the catch
            // shows the error instead of sending anything.
            String usr = usuarios.get(0).getUsuario();
            String contrasena = usuarios.get(0).getContraeña();

            // Generamos nuestro Servicio Web con los datos de la base de datos local
            String url = cm.linkLogin + "?user=" + Uri.encode(usr) + "&accion=" + Uri.encode(TipoConsultaServicio) + "&pwd=" + Uri.encode(contrasena);

            // Consumimos nuestro Servicio Web
            jrq = new JsonObjectRequest(Request.Method.GET, url, null, this, this);
            rq = Utilities.obtenerColaPeticiones(context);
            rq.add(jrq);
            // The Realm is closed right after queuing; the reply is handled later and opens its
            // own instance.
            realm.close();
        } catch (Exception exc) {
            realm.close();
            Toast.makeText(context, "Error: " + exc.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // Metodo para mandar al servicio Web el nuevo token de firebase cada ves que se genere un cambio
    public void ActualizarTokeFirebase(String token, String accion) {
        try {
            // Obtenemos los datos de la base de datos local
            realm = Realm.getDefaultInstance();
            RealmResults<Usuario> usuarios = realm.where(Usuario.class).findAll();
            // With no stored user nothing is sent, and the method only closes the Realm.
            if (usuarios.size() > 0) {
                // The caller's action code is stored so that onResponse routes the reply; only
                // "CS" has its own branch there, and other codes fall to default.
                TipoConsultaServicio = accion; // CS -> Cambio de token
                // Generamos nuestro Servicio Web con los datos de la base de datos local
                String url = cm.linkUsuario + "?usuario=" + Uri.encode(usuarios.get(0).getUsuario()) + "&accion=" + Uri.encode(TipoConsultaServicio) + "&token=" + Uri.encode(token);
                JsonObjectRequest jrq = new JsonObjectRequest(Request.Method.GET, url, null, this, this);
                Utilities.obtenerColaPeticiones(context).add(jrq);
            }
            realm.close();
        } catch (Exception exc) {
            realm.close();
            Toast.makeText(context, "Error: " + exc.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    // Metodos
    @Override
    public void onErrorResponse(VolleyError error) {
        // Shown for any Volley failure, whichever request caused it; nothing is retried.
        Toast.makeText(context, "Error de conexión, intenta de nuevo por favor. ", Toast.LENGTH_SHORT).show();
    } // Este metodo muestra los mensajes de errores de conexion

    // Este metodo captura el resultado de la respuesta de los servicios web
    @Override
    public void onResponse(JSONObject response) {
        JSONObject elJson = null;
        // optJSONArray yields null when "datos" is missing or not an array; the toString call
        // below then throws and the catch shows the error.
        JSONArray elArray = response.optJSONArray("datos");
        realm = Realm.getDefaultInstance();
        try {
            switch (TipoConsultaServicio) {
                case "CU":
                    // The array is flattened to text with quotes and brackets removed, so a reply
                    // of ["0"] or [0] becomes "0" and means no data; any other content is parsed.
                    if (!elArray.toString().replace("\"", "").replace("[", "").replace("]", "").equals("0")) {
                        // Only the first element is used; an empty array [] strips to an empty
                        // string, passes the check and makes getJSONObject(0) throw into the
                        // catch.
                        elJson = elArray.getJSONObject(0);
                        if (elArray.length() > 0) {
                            // Every stored user is deleted before the new one is written, keeping
                            // the single-user layout that get(0) relies on in this class and in
                            // NotificationHandler.
                            realm.beginTransaction();
                            realm.delete(Usuario.class);
                            realm.commitTransaction();
                        }

                        Usuario usr = new Usuario();
                        // optString and optInt give an empty string or 0 for absent keys.
                        usr.setUsuario(elJson.optString("CL_USUARIO"));
                        usr.setNombre(elJson.optString("NB_NOMBRE_COMPLETO"));
                        usr.setCorreo(elJson.optString("NB_CORREO"));
                        usr.setEstadoActual(elJson.optString("NB_ESTATUS"));
                        usr.setUniversidad(elJson.optString("NB_UNIVERSIDAD"));
                        usr.setPais(elJson.optString("NB_PAIS"));
                        usr.setEstatus(elJson.optInt("CL_ESTATUS"));
                        usr.setContraeña(elJson.optString("CL_CONTRASENA"));
                        usr.setAccion(elJson.optString("CL_ACCION"));
                        // BLOQUEO_POR_ACTIVACION is read with getInt, so a reply without it throws
                        // here, after the old user was already deleted, leaving no stored user.
                        usr.setBloquePorActivacion(elJson.getInt("BLOQUEO_POR_ACTIVACION"));
                        usr.setTokenFireBase(elJson.optString("CL_TOKEN_FIREBASE"));

                        realm.beginTransaction();
                        // copyToRealm stores a managed copy; usr itself stays a plain, unmanaged
                        // object.
                        realm.copyToRealm(usr);
                        realm.commitTransaction();
                        break;
                    } else {
                        Toast.makeText(context, "No existe configuracion de paquetes para este usuario", Toast.LENGTH_LONG).show();
                        break;
                    }
                case "CS":
                    if (!elArray.toString().replace("\"", "").replace("[", "").replace("]", "").equals("0")) {
                        if (elArray.length() > 0) {
                            JSONObject jsonObject = elArray.getJSONObject(0);

                            // Status code and description returned by the service for the token
                            // update.
                            String codError = jsonObject.optString("CL_MENSAJE");
                            String DescripcionError = jsonObject.optString("DS_MENSAJE");

                            if (codError.equals("1000")) {
                                //ok
                            } else if (codError.equals("1001")) {
                                // no existe registros para actualizar el token
                            }
                        }
                        break;
                    } else {
                        Toast.makeText(context, "No existe configuracion de paquetes para este usuario", Toast.LENGTH_LONG).show();
                        break;
                    }
                default:
                    break;
            }
            // Closes the instance opened at the top of this method on the normal path; the catch
            // closes it on failure.
            realm.close();
        } catch (Exception exc) {
            realm.close();
            Toast.makeText(context, "Error: " + exc.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
