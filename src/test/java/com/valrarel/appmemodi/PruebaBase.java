package com.valrarel.appmemodi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.valrarel.appmemodi.models.CatalogoPaquetes;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.LocalDateTime;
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

    /**
     * Apaga el backend para la peticion que la app manda al cumplirse enviada: espera, sin correr el
     * hilo principal, a que el backend atienda la anterior (atendida), y con el backend en pausa
     * corre la app hasta enviada.
     */
    protected void apagarAlEnviar(BooleanSupplier atendida, BooleanSupplier enviada) throws InterruptedException {
        long limite = System.currentTimeMillis() + 15000;
        while (!atendida.getAsBoolean()) {
            if (System.currentTimeMillis() > limite) {
                throw new AssertionError("El backend no atendio la peticion a tiempo");
            }
            Thread.sleep(20);
        }
        synchronized (servidor) {
            esperar(enviada);
            servidor.detener();
        }
    }

    /** Espera a que aparezca un toast con ese texto. */
    protected static void esperarToast(String texto) {
        esperar(() -> ShadowToast.showedToast(texto));
    }

    /** Da de alta una cuenta en el backend como lo hace el registro de la app. */
    protected void registrar(String correo, String nombre, String contrasena) throws Exception {
        String url = servidor.url() + "insertarUsuario.php?user=" + URLEncoder.encode(correo, "UTF-8")
                + "&nombre=" + URLEncoder.encode(nombre, "UTF-8") + "&correo=" + URLEncoder.encode(correo, "UTF-8")
                + "&estadoActual=Estudiante&universidad=UNAM&pais=Mexico&estatus=1&ambiente=PR&tipo=BB&pwd="
                + Utilities.encrypt(contrasena).replace("+", "%2B");
        try (InputStream respuesta = new URL(url).openStream()) {
            respuesta.readAllBytes();
        }
    }

    /** Da de alta una cuenta ya activada (estatus 2, como tras abrir el enlace del correo) con la contrasena clave.segura1. */
    protected void registrarActiva(String correo) throws Exception {
        registrar(correo, "Ana Lopez", "clave.segura1");
        servidor.usuario(correo).estatus = 2;
    }

    /** Abre la pantalla de inicio de sesion desde ComienzaAhoraContentActivity. */
    protected static ComienzaAhoraContentActivity abrirInicioSesion() {
        ComienzaAhoraContentActivity actividad = Robolectric.buildActivity(ComienzaAhoraContentActivity.class).setup().get();
        actividad.findViewById(R.id.btnInicioSesionF).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return actividad;
    }

    /** Escribe correo y contrasena y pulsa Ingresar. */
    protected static void ingresar(Activity actividad, String correo, String contrasena) {
        ((EditText) actividad.findViewById(R.id.txtUsuarioLogin)).setText(correo);
        ((EditText) actividad.findViewById(R.id.etContreseñaLogin)).setText(contrasena);
        actividad.findViewById(R.id.btnIngresar).performClick();
    }

    /** Espera a que la actividad abra otra y la crea con su intent. */
    protected static <T extends Activity> T siguiente(Activity actividad, Class<T> clase) {
        Intent[] intent = new Intent[1];
        esperar(() -> (intent[0] = shadowOf(actividad).getNextStartedActivity()) != null);
        assertEquals(clase.getName(), intent[0].getComponent().getClassName());
        return Robolectric.buildActivity(clase, intent[0]).setup().get();
    }

    /** Inicia sesion con una cuenta nueva por la pantalla de la app y espera la pantalla principal con sus paquetes. */
    protected PrincipalActivity entrar(String correo) throws Exception {
        registrar(correo, "Ana Lopez", "clave.segura1");
        return iniciarSesion(correo);
    }

    /** Inicia sesion por la pantalla de la app con una cuenta ya registrada (clave.segura1) y espera la pantalla principal con sus paquetes. */
    protected static PrincipalActivity iniciarSesion(String correo) {
        ComienzaAhoraContentActivity inicio = abrirInicioSesion();
        ingresar(inicio, correo, "clave.segura1");
        PrincipalActivity principal = siguiente(inicio, PrincipalActivity.class);
        esperar(() -> principal.findViewById(R.id.listTarjetasPendientes) != null
                && ((ListView) principal.findViewById(R.id.listTarjetasPendientes)).getCount() > 0);
        return principal;
    }

    /** Abre Ajustes generales desde el menu lateral y espera a que carguen los catalogos (OCS, precios, OCATP). */
    protected static void abrirAjustes(PrincipalActivity principal) {
        NavigationView menu = principal.findViewById(R.id.nav_view);
        principal.onNavigationItemSelected(menu.getMenu().findItem(R.id.nav_tools));
        esperar(() -> principal.findViewById(R.id.btnGuardarAjustes) != null
                && Realm.getDefaultInstance().where(CatalogoPaquetes.class).count() > 0
                && !ShadowDialog.getLatestDialog().isShowing());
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

    /** La fila del paquete del usuario en el backend. */
    protected Servidor.PaqueteUsuario paqueteEnServidor(String correo, int idPaquete) {
        for (Servidor.PaqueteUsuario paquete : servidor.paquetesUsuario) {
            if (paquete.usuario.equals(correo) && paquete.idPaquete == idPaquete) {
                return paquete;
            }
        }
        throw new AssertionError("El backend no tiene el paquete " + idPaquete + " de " + correo);
    }

    /** Deja el paquete configurado en el backend (como si el usuario lo hubiera hecho en otro dispositivo). */
    protected void configurar(String correo, int idPaquete, int tarjetasDia) {
        Servidor.PaqueteUsuario paquete = paqueteEnServidor(correo, idPaquete);
        paquete.tarjetasDia = tarjetasDia;
        paquete.feUltimaConsulta = LocalDateTime.now();
    }

    /** Termina en el backend la prueba gratuita del paquete. */
    protected void terminarPrueba(String correo, int idPaquete) {
        for (Servidor.Suscripcion suscripcion : servidor.suscripciones) {
            if (suscripcion.usuario.equals(correo) && suscripcion.idPaquete == idPaquete) {
                suscripcion.fin = LocalDateTime.now().minusMinutes(1);
            }
        }
    }

    /** El mensaje que la pantalla principal muestra en la fila del paquete. */
    protected static String mensajeDelPaquete(PrincipalActivity principal, int posicion) {
        ListView paquetes = principal.findViewById(R.id.listTarjetasPendientes);
        if (paquetes == null || paquetes.getCount() <= posicion) {
            return "";
        }
        View fila = paquetes.getAdapter().getView(posicion, null, paquetes);
        return ((TextView) fila.findViewById(R.id.txtMensajeTarjetasPendientes)).getText().toString();
    }

    /** Toca el paquete en la lista de la pantalla principal. */
    protected static void tocarPaquete(PrincipalActivity principal, int posicion) {
        ListView paquetes = principal.findViewById(R.id.listTarjetasPendientes);
        paquetes.performItemClick(paquetes.getAdapter().getView(posicion, null, paquetes), posicion, posicion);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
