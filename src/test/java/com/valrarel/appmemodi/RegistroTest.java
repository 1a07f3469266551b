/*
 * Robolectric tests of the sign-up form. Each test opens the form from
 * ComienzaAhoraContentActivity with abrirRegistro, fills and submits it with enviar, then checks
 * the toast shown, the screen left on display and what the backend in servidor stored. enviar must
 * come after abrirRegistro, because the form's fields and its submit button exist only once the
 * opening click has been processed on the main looper. Every submission sends the same university
 * and country, so only the mail, the name, the passwords and the spinner position change between
 * cases. One test skips the network and calls the fragment's response handler directly with an
 * empty object.
 */
package com.valrarel.appmemodi;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import servidor.Servidor;

public class RegistroTest extends PruebaBase {

    @Test
    public void conElFormularioCompletoCreaLaCuentaYAbreElInicioDeSesion() throws Exception {
        ComienzaAhoraContentActivity actividad = abrirRegistro();
        // Spinner position 1 is the stage that the backend later holds as "Estudiante", as the
        // assertions below check.
        enviar(actividad, "beto@correo.example", "beto@correo.example", "Beto Ruiz", "clave.segura1", "clave.segura1", 1);

        // The success toast shows that the server has answered; the switch to the login screen is
        // still queued at that point.
        esperarToast("Se creó tu usuario correctamente.");
        // Draining the main looper lets the fragment change to the login screen run before its
        // button and title are checked.
        shadowOf(getMainLooper()).idle();
        assertNotNull(actividad.findViewById(R.id.btnIngresar));
        assertEquals("Iniciar sesión", actividad.getTitle().toString());
        Servidor.Usuario usuario = servidor.usuario("beto@correo.example");
        assertEquals("Beto Ruiz", usuario.nombre);
        assertEquals("Estudiante", usuario.nbEstatus);
        assertEquals("UNAM", usuario.universidad);
        assertEquals("México", usuario.pais);
        assertEquals(1, usuario.estatus);
        // The backend keeps the password in the app's encrypted form, so decrypting the stored
        // text must give back exactly what was typed.
        assertEquals("clave.segura1", Utilities.decrypt(usuario.contrasena));
    }

    @Test
    public void conUnCorreoYaRegistradoAvisaQueYaExiste() throws Exception {
        // The same mail is registered beforehand, so the submission below gets the
        // duplicate-account answer instead of a new account.
        registrar("beto@correo.example", "Beto Ruiz", "clave.segura1");
        ComienzaAhoraContentActivity actividad = abrirRegistro();
        enviar(actividad, "beto@correo.example", "beto@correo.example", "Alberto Ruiz", "clave.segura1", "clave.segura1", 1);

        esperarToast("Ya existe un usuario registrado con esta cuenta y/o nombre de usuario.Intenta de nuevo o ve a Iniciar sesion.");
        // The submit button is still present, so the form stays open after the duplicate answer.
        assertNotNull(actividad.findViewById(R.id.btnRegistrarF));
        // The first registration's name is kept, so the second submission did not overwrite the
        // existing row.
        assertEquals("Beto Ruiz", servidor.usuario("beto@correo.example").nombre);
    }

    @Test
    public void unFormularioMaloNoLlegaAlServidor() {
        ComienzaAhoraContentActivity actividad = abrirRegistro();
        String correo = "beto@correo.example";

        // Each submission breaks exactly one rule and keeps every other field valid, so the latest
        // toast names that single check: an empty name, mismatched mails, "clave1" with 6
        // characters (fewer than 8), "clave-segura1" with a '-', mismatched passwords, and spinner
        // position 0, meaning no stage chosen.
        enviar(actividad, correo, correo, "", "clave.segura1", "clave.segura1", 1);
        assertEquals("Favor de ingresar el nombre", ShadowToast.getTextOfLatestToast());
        enviar(actividad, correo, "beto@otro.example", "Beto Ruiz", "clave.segura1", "clave.segura1", 1);
        assertEquals("Los correos no coinciden, Favor de verificar", ShadowToast.getTextOfLatestToast());
        enviar(actividad, correo, correo, "Beto Ruiz", "clave1", "clave1", 1);
        assertEquals("La contraseña debe tener al menos 8 caracteres.", ShadowToast.getTextOfLatestToast());
        enviar(actividad, correo, correo, "Beto Ruiz", "clave-segura1", "clave-segura1", 1);
        assertEquals("Verifica tu contraseña, solo se aceptan mayusculas, miusculas, \".\" y \"_\"", ShadowToast.getTextOfLatestToast());
        enviar(actividad, correo, correo, "Beto Ruiz", "clave.segura1", "clave.segura2", 1);
        assertEquals("Las contraseñas no coinciden, Favor de verificar", ShadowToast.getTextOfLatestToast());
        enviar(actividad, correo, correo, "Beto Ruiz", "clave.segura1", "clave.segura1", 0);
        assertEquals("Favor de ingresar el estado actual", ShadowToast.getTextOfLatestToast());

        // Six submissions produce exactly six toasts, all from local validation, and the empty
        // user map shows that none of them reached the server.
        assertEquals(6, ShadowToast.shownToastCount());
        assertTrue(servidor.usuarios.isEmpty());
    }

    @Test
    public void unaRespuestaSinDatosAvisaQueNoSeCompletoElRegistro() {
        ComienzaAhoraContentActivity actividad = abrirRegistro();
        // Finds the form's fragment among those attached to the activity; get() throws if the form
        // is not showing, and the test then fails.
        RegistroFragment registro = (RegistroFragment) actividad.getSupportFragmentManager().getFragments().stream()
                .filter(fragmento -> fragmento instanceof RegistroFragment).findFirst().get();

        // An empty JSON object, with no data at all, is handed straight to the response callback
        // to reach the branch for an unusable answer.
        registro.onResponse(new JSONObject());

        assertEquals("No se pudo completar tu registro, intenta nuevamente por favor.", ShadowToast.getTextOfLatestToast());
    }

    /** Abre el registro desde ComienzaAhoraContentActivity. */
    private static ComienzaAhoraContentActivity abrirRegistro() {
        // setup() takes the activity through create, start and resume, so its views exist before
        // the click.
        ComienzaAhoraContentActivity actividad = Robolectric.buildActivity(ComienzaAhoraContentActivity.class).setup().get();
        actividad.findViewById(R.id.btnSesionGoogleF).performClick();
        // The fragment transaction started by the click is committed only when the main looper
        // runs.
        shadowOf(getMainLooper()).idle();
        return actividad;
    }

    /** Llena el formulario (etapa: posicion en el spinner, 0 = ninguna) y pulsa Registrarse. */
    private static void enviar(ComienzaAhoraContentActivity actividad, String correo, String confirmacion, String nombre,
                               String contrasena, String confirmarContrasena, int etapa) {
        ((EditText) actividad.findViewById(R.id.txtUsuario)).setText(correo);
        ((EditText) actividad.findViewById(R.id.txtCorreo)).setText(confirmacion);
        ((EditText) actividad.findViewById(R.id.txtNombre)).setText(nombre);
        ((EditText) actividad.findViewById(R.id.txtUniversidad)).setText("UNAM");
        ((EditText) actividad.findViewById(R.id.txtPais)).setText("México");
        ((Spinner) actividad.findViewById(R.id.sp01)).setSelection(etapa);
        ((EditText) actividad.findViewById(R.id.contreseñaHint)).setText(contrasena);
        ((EditText) actividad.findViewById(R.id.etConfirmarContraseñaHint)).setText(confirmarContrasena);
        // Every field is set before the click, so validation reads one complete form.
        actividad.findViewById(R.id.btnRegistrarF).performClick();
        // Draining the looper runs the click's work, so the caller can read the resulting toast at
        // once.
        shadowOf(getMainLooper()).idle();
    }
}
