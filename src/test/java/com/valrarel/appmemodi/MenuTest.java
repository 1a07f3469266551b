/*
 * Checks the side-menu options of the principal screen after a login through the app's own
 * screens. Each test logs in with its own address and picks a menu entry by calling
 * onNavigationItemSelected directly. It then inspects the screen, the latest dialog, or the intent
 * the activity tried to start. abreSitio and abreCorreo each click one view and read one recorded
 * started intent, so every check must immediately follow its own click. The logout test also
 * checks the backend's stored token and the local Realm contents.
 */
package com.valrarel.appmemodi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;
import com.valrarel.appmemodi.models.PaquetePorUsuario;
import com.valrarel.appmemodi.models.Usuario;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;

public class MenuTest extends PruebaBase {

    @Test
    public void acercaDeMuestraLaVersionYCadaIconoAbreSuSitio() throws Exception {
        PrincipalActivity principal = entrar("acerca@correo.example");

        elegir(principal, R.id.nav_laApp);

        // This label combines the version code and name, while the support dialog below shows only
        // the name; both are compared as literal text.
        assertEquals("Version: 56 Version name;3.0.3", ((TextView) principal.findViewById(R.id.txtVersionApp)).getText().toString());
        abreSitio(principal, principal.findViewById(R.id.img_twitter), "https://twitter.com/exampleapp");
        abreSitio(principal, principal.findViewById(R.id.img_facebook), "https://www.facebook.com/exampleapp");
        abreSitio(principal, principal.findViewById(R.id.img_instagram), "https://www.instagram.com/exampleapp/");
        abreSitio(principal, principal.findViewById(R.id.img_valrarel_web), "http://www.exampleapp.example");
        abreCorreo(principal, principal.findViewById(R.id.img_valrarel_gmail), "soporte@exampleapp.example");
    }

    @Test
    public void soporteMuestraLaVersionYSusEnlacesYListaDeTemasAbreSuPagina() throws Exception {
        PrincipalActivity principal = entrar("soporte@correo.example");

        elegir(principal, R.id.soporte);

        // getLatestDialog returns the most recently created dialog, so the support dialog must be
        // the last one opened before these lookups.
        Dialog soporte = ShadowDialog.getLatestDialog();
        assertTrue(soporte.isShowing());
        assertEquals("Version: 3.0.3", ((TextView) soporte.findViewById(R.id.txtVersionValrarelSoporte)).getText().toString());
        // Both the icon and the text of each channel are clicked, which checks that each has its
        // own listener leading to the same address.
        abreSitio(principal, soporte.findViewById(R.id.btnPaginaWebSoporte), "http://www.app.example");
        abreSitio(principal, soporte.findViewById(R.id.ivTwitterSoporte), "https://twitter.com/cuenta_ejemplo");
        abreSitio(principal, soporte.findViewById(R.id.txtTwitterSoporte), "https://twitter.com/cuenta_ejemplo");
        abreSitio(principal, soporte.findViewById(R.id.ivTelegramSoporte), "https://t.me/cuenta_ejemplo");
        abreSitio(principal, soporte.findViewById(R.id.txtTelegramSoporte), "https://t.me/cuenta_ejemplo");
        abreCorreo(principal, soporte.findViewById(R.id.ivCorreoSoporte), "soporte@app.example");
        abreCorreo(principal, soporte.findViewById(R.id.txtCorreoSoporte), "soporte@app.example");

        elegir(principal, R.id.nav_listaTemas);
        // This entry opens the address as a view intent rather than showing a screen, so the check
        // reads the started intent.
        Intent pagina = shadowOf(principal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pagina.getAction());
        assertEquals("http://app.example/lista-de-temas", pagina.getDataString());
    }

    @Test
    public void cerrarSesionBorraElTokenYLosDatosYMuestraLaBienvenida() throws Exception {
        PrincipalActivity principal = entrar("salida@correo.example");
        Realm realm = Realm.getDefaultInstance();
        String token = FirebaseMessaging.getInstance().getToken();
        // El inicio de sesion manda el token y la pantalla principal vuelve a leer la cuenta.
        esperar(() -> token.equals(servidor.usuario("salida@correo.example").token)
                && token.equals(realm.where(Usuario.class).findAll().get(0).getTokenFireBase()));

        elegir(principal, R.id.nav_CerrarSesion);
        // Logout asks for confirmation first; only the positive button carries it out.
        pulsar(esperarDialogo("¿Estas seguro que deseas cerrar sesión?"), DialogInterface.BUTTON_POSITIVE);

        // The request is asynchronous, so the test polls until the backend token is empty. The
        // Realm counts that follow must then be zero for both users and packages.
        esperar(() -> servidor.usuario("salida@correo.example").token.isEmpty());
        assertEquals(0, realm.where(Usuario.class).count());
        assertEquals(0, realm.where(PaquetePorUsuario.class).count());
        // Logout finishes the principal activity and starts MainActivity. A null next intent on
        // MainActivity shows it stays on the welcome screen instead of forwarding elsewhere.
        assertTrue(principal.isFinishing());
        MainActivity bienvenida = siguiente(principal, MainActivity.class);
        assertFalse(bienvenida.isFinishing());
        assertNull(shadowOf(bienvenida).getNextStartedActivity());
        assertTrue(bienvenida.findViewById(R.id.btnComoFunciona).isShown());
    }

    @Test
    public void atrasPreguntaSiSalirYCancelarSeQuedaEnLaApp() throws Exception {
        PrincipalActivity principal = entrar("atras@correo.example");

        // Back is invoked directly; it must ask for confirmation, and the negative button must
        // leave the activity running.
        principal.onBackPressed();
        Dialog dialogo = esperarDialogo("Seguro que deseas salir de Valrarel");
        assertTrue(textoDe(dialogo).contains("Salir de Valrarel"));
        pulsar(dialogo, DialogInterface.BUTTON_NEGATIVE);

        assertFalse(dialogo.isShowing());
        assertFalse(principal.isFinishing());
        assertTrue(principal.findViewById(R.id.listTarjetasPendientes).isShown());
        // The package list still has rows, so cancelling neither finished nor emptied the screen.
        assertTrue(((ListView) principal.findViewById(R.id.listTarjetasPendientes)).getCount() > 0);
    }

    /** Pulsa una opcion del menu lateral. */
    private static void elegir(PrincipalActivity principal, int opcion) {
        // The drawer UI is bypassed by calling the selection handler with the real menu item. The
        // idle call then runs whatever the handler posted to the main thread.
        NavigationView menu = principal.findViewById(R.id.nav_view);
        principal.onNavigationItemSelected(menu.getMenu().findItem(opcion));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulsa la vista y comprueba que abre el sitio en el navegador. */
    private static void abreSitio(PrincipalActivity principal, View vista, String sitio) {
        vista.performClick();
        Intent intent = shadowOf(principal).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(sitio, intent.getDataString());
    }

    /** Pulsa la vista y comprueba que abre el selector de correo con la direccion de soporte. */
    private static void abreCorreo(PrincipalActivity principal, View vista, String direccion) {
        vista.performClick();
        Intent selector = shadowOf(principal).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent correo = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, correo.getAction());
        assertEquals("mailto", correo.getData().getScheme());
        assertEquals(direccion, correo.getData().getSchemeSpecificPart());
        assertEquals("Soporte Valrarel", correo.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
