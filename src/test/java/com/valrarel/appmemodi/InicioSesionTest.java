/*
 * Robolectric tests of logging in from ComienzaAhoraContentActivity against the test servidor,
 * using PruebaBase helpers. A correct password saves the Usuario in Realm, fills the drawer header
 * and lists three packages. An account with estatus 2 gets the welcome without the validation
 * reminder. Missing fields, a wrong password, an unknown email or estatus 3 show a reason, start
 * nothing and save no user. No subscriptions, or a failed subscription query, still list the
 * packages, and password recovery mails the password.
 */
package com.valrarel.appmemodi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.navigation.NavigationView;
import com.valrarel.appmemodi.models.Usuario;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import io.realm.Realm;

public class InicioSesionTest extends PruebaBase {

    @Test
    public void conLaContrasenaCorrectaGuardaElUsuarioYMuestraSusPaquetes() throws Exception {
        PrincipalActivity principal = entrar("ana@correo.example");

        // A newly registered, unactivated account gets the reminder appended to the welcome. The
        // next test checks that it is absent once the account is activated.
        assertTrue(ShadowToast.showedToast("Bienvenido Ana Lopez. Recuerde que aun debe validar su cuenta por correo."));

        assertEquals("ana@correo.example", Realm.getDefaultInstance().where(Usuario.class).findAll().get(0).getUsuario());
        NavigationView menu = principal.findViewById(R.id.nav_view);
        assertEquals("Ana Lopez", ((TextView) menu.getHeaderView(0).findViewById(R.id.NombreEncabezadoMenu)).getText().toString());
        assertEquals("ana@correo.example", ((TextView) menu.getHeaderView(0).findViewById(R.id.CorreoEncabezadoMenu)).getText().toString());
        ListView paquetes = principal.findViewById(R.id.listTarjetasPendientes);
        // There is one row per package. With nothing configured, the first row tells the user
        // where to configure before studying.
        assertEquals(3, paquetes.getCount());
        // getView with a null convertView builds the row fresh from the adapter, so its text is
        // read directly.
        TextView mensaje = paquetes.getAdapter().getView(0, null, paquetes).findViewById(R.id.txtMensajeTarjetasPendientes);
        assertTrue(mensaje.getText().toString(), mensaje.getText().toString().startsWith("¡Bienvenido!, Para estudiar, primero ve a"));
    }

    @Test
    public void conLaCuentaActivadaNoRecuerdaValidarla() throws Exception {
        registrar("beto@correo.example", "Beto Ruiz", "clave.segura1");
        // Setting estatus to 2 on the server before login marks the account as activated.
        servidor.usuario("beto@correo.example").estatus = 2;
        ComienzaAhoraContentActivity inicio = abrirInicioSesion();
        ingresar(inicio, "beto@correo.example", "clave.segura1");

        esperarToast("Bienvenido Beto Ruiz");
        assertFalse(ShadowToast.showedToast("Bienvenido Beto Ruiz. Recuerde que aun debe validar su cuenta por correo."));
        assertEquals(PrincipalActivity.class.getName(), shadowOf(inicio).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void conDatosErroneosNoEntraYDiceElMotivo() throws Exception {
        registrar("ana@correo.example", "Ana Lopez", "clave.segura1");
        ComienzaAhoraContentActivity inicio = abrirInicioSesion();

        // The empty-field checks are asserted right after the click, with no wait, so they are
        // answered without a server round trip.
        ingresar(inicio, "", "clave.segura1");
        assertEquals("Favor de ingresar su correo", ShadowToast.getTextOfLatestToast());
        ingresar(inicio, "ana@correo.example", "");
        assertEquals("Favor de ingresar la contraseña", ShadowToast.getTextOfLatestToast());
        // The next three cases wait for their toasts, because the answer comes back from the
        // server.
        ingresar(inicio, "ana@correo.example", "clave.mala1");
        esperarToast("Tu contraseña es incorrecta, verifícala por favor. Si tienes problemas estamos en soporte@ejemploapp.example");
        ingresar(inicio, "nadie@correo.example", "clave.segura1");
        esperarToast("No existe cuenta con este correo, verifícalo o crea una cuenta.");
        // With estatus 3 on the server, a correct password still ends in the inactive-account
        // message.
        servidor.usuario("ana@correo.example").estatus = 3;
        ingresar(inicio, "ana@correo.example", "clave.segura1");
        esperarToast("Cuenta inactiva. Intente con otra, o de lo contrario contacte a soporte");

        assertNull(shadowOf(inicio).getNextStartedActivity());
        // None of the failed attempts may leave a Usuario behind.
        assertEquals(0, Realm.getDefaultInstance().where(Usuario.class).count());
    }

    @Test
    public void sinSuscripcionesOSiFallaSuConsultaIgualMuestraSusPaquetes() throws Exception {
        registrar("ana@correo.example", "Ana Lopez", "clave.segura1");
        // With no subscriptions on the server, login shows the no-active-subscriptions toast and
        // closes the progress dialog.
        servidor.suscripciones.clear();
        iniciarSesion("ana@correo.example");
        assertTrue(ShadowToast.showedToast("No tienes suscripciones activas"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The store is emptied so the second scenario starts from a fresh install with another
        // user.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
        registrarActiva("beto@correo.example");
        configurar("beto@correo.example", 1, 4);
        ComienzaAhoraContentActivity inicio = abrirInicioSesion();
        ingresar(inicio, "beto@correo.example", "clave.segura1");
        PrincipalActivity principal = siguiente(inicio, PrincipalActivity.class);
        // The test waits for the OT query first, so the next conditions apply to the OS query that
        // follows.
        esperar(() -> "OT".equals(principal.TipoConsultaServicio));
        // The conditions are package 1 getting its diaLote on the server and the screen moving to
        // the OS query. The Error toast that follows shows this is the subscription query that
        // fails.
        apagarAlEnviar(() -> paqueteEnServidor("beto@correo.example", 1).diaLote != null,
                () -> "OS".equals(principal.TipoConsultaServicio));

        esperar(() -> principal.findViewById(R.id.listTarjetasPendientes) != null);
        // The package list is still built with 3 rows even though the subscription query failed.
        assertEquals(3, ((ListView) principal.findViewById(R.id.listTarjetasPendientes)).getCount());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error al obtener las suscripciones. "));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void recuperarLaContrasenaLaEnviaAlCorreo() throws Exception {
        registrar("ana@correo.example", "Ana Lopez", "clave.segura1");
        ComienzaAhoraContentActivity inicio = abrirInicioSesion();
        TextView recuperar = inicio.findViewById(R.id.txtRecuperarContraseña);
        assertTrue(recuperar.getText().toString().startsWith("¿Olvidaste tu contraseña?"));

        ((EditText) inicio.findViewById(R.id.txtUsuarioLogin)).setText("ana@correo.example");
        recuperar.performClick();
        pulsar(esperarDialogo("Se enviará un correo con la contraseña a ana@correo.example."), AlertDialog.BUTTON_POSITIVE);

        esperarDialogo("Enviamos un correo a ana@correo.example, con la contraseña.");
        // The last mail in the inbox must carry the address, the subject and the stored password
        // clave.segura1.
        assertEquals("RC para=ana@correo.example asunto=Recuperación de contraseña contrasena=clave.segura1",
                servidor.bandeja.get(servidor.bandeja.size() - 1));
    }
}
