/*
 * Robolectric tests of the settings screen opened from PrincipalActivity, run against the test
 * servidor provided by PruebaBase. The first test checks the loaded start hour and notification
 * switch, the five package catalogs with their store prices, and then a new hour saved both in the
 * local ConfiguracionApp and on the server. The second removes the stored configuration and checks
 * the time picker and the save warning. The third resends the activation mail, follows its link,
 * and checks that a fresh login hides the activation prompts.
 */
package com.valrarel.appmemodi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import com.valrarel.appmemodi.models.CatalogoPaquetes;
import com.valrarel.appmemodi.models.CatalogoSuscripciones;
import com.valrarel.appmemodi.models.ConfiguracionApp;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

import io.realm.Realm;
import io.realm.RealmResults;
import servidor.Servidor;

public class AjustesTest extends PruebaBase {

    @Test
    public void guardaLaHoraElegidaYCargaLosCatalogosConLosPreciosDeLaTienda() throws Exception {
        PrincipalActivity principal = entrar("ana@correo.example");
        abrirAjustes(principal);

        TextView hora = principal.findViewById(R.id.etHora);
        Switch notificaciones = principal.findViewById(R.id.switchNotificacion);
        // The screen starts from the configuration stored at login: 05:00 with notifications
        // switched on.
        assertEquals("05:00", hora.getText().toString());
        assertTrue(notificaciones.isChecked());
        Realm realm = Realm.getDefaultInstance();
        assertEquals(5, realm.where(CatalogoPaquetes.class).count());
        // catalogo looks up each price by its sku. The expected text carries the currency code, as
        // in $99.00 MXN.
        assertEquals("$99.00 MXN", catalogo("todamed_mensual").getMnPrecio());
        assertEquals("$999.00 MXN", catalogo("enarm_anual").getMnPrecio());

        hora.performClick();
        TimePickerDialog reloj = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // updateTime alone only changes the picker. Pressing the positive button is what writes
        // 07:30 into the field.
        reloj.updateTime(7, 30);
        reloj.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("07:30", hora.getText().toString());
        // This click turns the switch off, which is why the server copy is later expected to hold
        // estatusNotificacion 0.
        notificaciones.performClick();
        principal.findViewById(R.id.btnGuardarAjustes).performClick();

        esperarDialogo("Listo, Configuración Guardada.");
        // The stored hour keeps seconds, so 07:30 in the field becomes 07:30:00 both locally and
        // on the server.
        assertEquals("07:30:00", realm.where(ConfiguracionApp.class).findAll().get(0).getHoraIniciaDía());
        Servidor.ConfigApp enServidor = servidor.configuraciones.get(0);
        assertEquals("07:30:00", enServidor.hrInicioDia);
        assertEquals(0, enServidor.estatusNotificacion);
    }

    @Test
    public void sinConfiguracionGuardadaLaHoraEmpiezaEnLaActualYGuardarAvisa() throws Exception {
        PrincipalActivity principal = entrar("ana@correo.example");
        Realm realm = Realm.getDefaultInstance();
        // The configuration is deleted after login but before settings open, so the screen finds
        // none and falls back to the current time.
        realm.beginTransaction();
        realm.delete(ConfiguracionApp.class);
        realm.commitTransaction();
        abrirAjustes(principal);

        principal.findViewById(R.id.etHora).performClick();
        TimePickerDialog reloj = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue(reloj.isShowing());
        reloj.dismiss();
        // The reset makes the next assertion see only the toast from saving. The expected text
        // ends in a space and must match exactly.
        ShadowToast.reset();
        principal.findViewById(R.id.btnGuardarAjustes).performClick();

        assertEquals("No existe configuracion guardada ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reenviaElCorreoDeActivacionYSuEnlaceActivaLaCuenta() throws Exception {
        PrincipalActivity principal = entrar("ana@correo.example");
        assertEquals(View.VISIBLE, principal.findViewById(R.id.lblMensajePrincipal).getVisibility());
        abrirAjustes(principal);
        assertEquals(View.VISIBLE, principal.findViewById(R.id.llReenviarCorreo).getVisibility());
        // Clearing the inbox makes the resend the only mail, so index 0 is that mail.
        servidor.bandeja.clear();

        principal.findViewById(R.id.llReenviarCorreo).performClick();

        esperarDialogo("Listo, se ha enviado un correo a ana@correo.example. Ve y activa tu cuenta ahora.");
        assertEquals(1, servidor.bandeja.size());
        String linea = servidor.bandeja.get(0);
        assertTrue(linea, linea.startsWith("RCR para=ana@correo.example "));
        // The link is everything after enlace=, which is 7 characters. Reading the whole page lets
        // the server activate the account.
        try (InputStream pagina = new URL(linea.substring(linea.indexOf("enlace=") + 7)).openStream()) {
            pagina.readAllBytes();
        }

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Emptying the local store makes the next login fetch the account again, so it sees the
        // activated status.
        realm.deleteAll();
        realm.commitTransaction();
        PrincipalActivity otraVez = entrar("ana@correo.example");
        assertEquals(View.INVISIBLE, otraVez.findViewById(R.id.lblMensajePrincipal).getVisibility());
        abrirAjustes(otraVez);
        assertEquals(View.INVISIBLE, otraVez.findViewById(R.id.llReenviarCorreo).getVisibility());
    }

    /**
     * This is a linear search by sku. A missing sku raises AssertionError naming it, so the test
     * fails with that message instead of a null.
     */
    private static CatalogoSuscripciones catalogo(String sku) {
        RealmResults<CatalogoSuscripciones> todos = Realm.getDefaultInstance().where(CatalogoSuscripciones.class).findAll();
        for (CatalogoSuscripciones c : todos) {
            if (c.getIdSuscripcion().equals(sku)) {
                return c;
            }
        }
        throw new AssertionError("No esta " + sku);
    }
}
