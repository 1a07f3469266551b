package com.valrarel.appmemodi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import io.realm.Realm;
import servidor.Servidor;

/**
 * Base de las pruebas: el backend de prueba en este proceso, "servidor" apuntando a el y Realm vacio.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {

    protected Servidor servidor;

    @Before
    public void iniciarServidor() {
        servidor = Servidor.iniciar(0);
        System.setProperty("servidor", servidor.url());
        Realm realm = Realm.getDefaultInstance();
        if (realm.isInTransaction()) {
            realm.cancelTransaction();
        }
        realm.beginTransaction();
        realm.deleteAll();
        realm.commitTransaction();
    }

    @After
    public void detenerServidor() {
        servidor.detener();
    }

    /** Corre el hilo principal hasta que se cumple la condicion (las respuestas de Volley llegan ahi). */
    protected static void esperar(BooleanSupplier condicion) {
        long limite = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > limite) {
                throw new AssertionError("La condicion no se cumplio a tiempo");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Espera a que aparezca un toast con ese texto. */
    protected static void esperarToast(String texto) {
        esperar(() -> ShadowToast.showedCustomToast(texto, 0) || ShadowToast.showedToast(texto));
    }

    /** Espera un dialogo visible cuyo texto contiene el dado, y lo regresa. */
    protected static Dialog esperarDialogo(String texto) {
        esperar(() -> textoDe(ShadowDialog.getLatestDialog()).contains(texto));
        return ShadowDialog.getLatestDialog();
    }

    /** Titulo y mensaje de un AlertDialog. */
    protected static String textoDe(Dialog dialogo) {
        if (dialogo == null || !dialogo.isShowing()) {
            return "";
        }
        StringBuilder texto = new StringBuilder();
        for (int id : new int[]{androidx.appcompat.R.id.alertTitle, android.R.id.message}) {
            TextView vista = dialogo.findViewById(id);
            if (vista != null) {
                texto.append(vista.getText()).append('\n');
            }
        }
        return texto.toString();
    }

    /** Pulsa un boton del dialogo (AlertDialog.BUTTON_POSITIVE...). */
    protected static void pulsar(Dialog dialogo, int boton) {
        Button vista = ((androidx.appcompat.app.AlertDialog) dialogo).getButton(boton);
        vista.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
