package com.valrarel.appmemodi;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.valrarel.appmemodi.services.ServicioMensajesFireBase;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmObject;
import io.realm.RealmResults;

import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Clase utilerias
 */
public class Utilities {
    private static ConnectivityManager manager;
    private static String KeyEncript = "valrarel";
    private static String AES = "AES";
    private static RequestQueue colaPeticiones;

    public static AtomicInteger idConfiguracion = new AtomicInteger(); //Variable para obtener el valor máximo de id de la tabla
    public static AtomicInteger idPaquete = new AtomicInteger(); //Variable para obtener el id maximo del paquete

    /**
     * Obtiene información de si hay conexión activa a internet
     * @param context
     * @return
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isAvailable() && netInfo.isConnected()) {
            return true;
        }
        return false;
    }


    /**
     * Obtiene la cola de peticiones de Volley de toda la app; se crea una sola vez, para que sus
     * hilos no se acumulen con cada peticion
     * @param context
     * @return
     */
    public static synchronized RequestQueue obtenerColaPeticiones(Context context) {
        if (colaPeticiones == null) {
            colaPeticiones = Volley.newRequestQueue(context.getApplicationContext());
        }
        return colaPeticiones;
    }

    /**
     * Método para encriptar datos a AES 256
     * @param Data
     * @return
     * @throws Exception
     */
    public static String encrypt(String Data) throws Exception {
        SecretKeySpec secretKey = generateKey();
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        byte[] encryptedByte = cipher.doFinal(Data.getBytes());
        return Base64.encodeToString(encryptedByte, Base64.NO_WRAP);
    }

    /**
     * Método para generar llave
     * @return
     * @throws Exception
     */
    private static SecretKeySpec generateKey() throws Exception {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = KeyEncript.getBytes("UTF-8");
        digest.update(bytes, 0, bytes.length);
        byte[] key = digest.digest();
        return new SecretKeySpec(key, AES);
    }

    /**
     * Método para desencriptar algo de 256 AES
     * @param Data
     * @return
     * @throws Exception
     */
    public static String decrypt(String Data) throws Exception {
        SecretKeySpec secretKey = generateKey();
        Cipher cipher = Cipher.getInstance(AES);
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        byte[] decodedValue = Base64.decode(Data, Base64.DEFAULT);
        byte[] decryptedValue = cipher.doFinal(decodedValue);
        return new String(decryptedValue);
    }

    /**
     * Funcion para obtener el id de una tabla en realm
     * @return
     */
    public static <T extends RealmObject> AtomicInteger GetIdByTable(Realm realm, Class<T> anyClass) {
        RealmResults<T> results = realm.where(anyClass).findAll();

        return results.size() > 0 ? new AtomicInteger(results.max("idConfiguracion").intValue()) : new AtomicInteger();
    }

    /**
     * Método para la configuración de la BD realm
     * @param context
     */
    public static void setUpRealmConfig(Context context) {
        Realm.init(context);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder().deleteRealmIfMigrationNeeded().build());
    }

    /**
     * Método para obtener solo un numero de una cadena
     * @param cadena
     * @return
     */
    public static String ObtenerNumero(String cadena) {
        String numero = "";

        try {
            if (cadena.length() > 0) {
                for (int i = 0; i < cadena.length(); i++) {
                    char caracter = cadena.charAt(i);

                    if (caracter == '.') {
                        numero = numero + caracter;
                    } else if (caracter >= '0' && caracter <= '9') {
                        try {
                            numero = numero + caracter;
                        } catch (Exception e) {

                        }
                    }

                }
            }
        } catch (Exception e) {
            e.getMessage();
        }

        return numero;
    }

    /**
     * Método que indica si la versión actual de Android es Oreo (26) o superior
     * @return
     */
    public static boolean versionMayorQueOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * Método para verificar el token de Firebase
     * @param context
     * @param Token
     */
    public static void VerificarCambioTokenFirebase(Context context, String Token) {
        ServicioMensajesFireBase servicio = new ServicioMensajesFireBase();
        servicio.setContext(context);
        servicio.ComnpararTokenConServer(Token);
    }
}
