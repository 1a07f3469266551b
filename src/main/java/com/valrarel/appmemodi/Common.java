/*
 * Holds app-wide constants. Static fields cover external links, the suspension period, the timeout
 * and the environment code. Instance fields cover the service endpoints, request type codes,
 * support address and package keys. Callers create a Common to read the instance fields.
 */
package com.valrarel.appmemodi;

public class Common {

    //VARIABLES DE LINKS EXTERNOS
    public static final String sitioMedia = "http://www.ejemploapp.example";
    public static final String twitterMedia = "https://twitter.com/ejemploapp";
    public static final String instagramMedia = "https://www.instagram.com/ejemploapp/";
    public static final String telegramMedia = "https://t.me/ejemploapp";
    public static final String faceBookMedia = "https://www.facebook.com/ejemploapp";

    //DIAS DE PERIODO SUSPENCION
    public static final int noDiasPeriodoSuspension = 30; //30 dias

    //VARIABLES DE TIMEOUT PARA LOS SERVICIOS.
    public static final int MY_DEFAULT_TIMEOUT = 17000;


    //PRODUCCION
    public static final String AMBIENTE = "PR";
    /**
     * Sent as the ambiente query parameter by the recovery lookup and mail requests in
     * InicioSesionFragment.
     */
    public final String Ambiente = AMBIENTE;
    public final String TipoBBEnviarMail = "BB";
    /**
     * RC is the accion value of the recovery lookup and the tipo value of the mail request. It is
     * also a case of InicioSesionFragment's response switch.
     */
    public final String TipoRCEnviarMail = "RC";
    public final String TipoRCReenviarMail = "RCR";
    //Base de los servicios; la propiedad "servidor" la cambia
    public final String url = System.getProperty("servidor", "https://ejemploapp.example/App/EjemploPR/");
    public final String linkSitioServidor = "https://ejemploapp.example/App/Ejemplo";
    /**
     * Each endpoint below is concatenated onto url when a Common is constructed. Instance
     * initializers run in textual order, so url already holds its value. A later change to the
     * servidor property only affects instances created afterwards.
     */
    public final String linkEnviarCorreo =url + "enviarMail.php";
    public final String linkEnviarSoporte = url + "enviarMailSoporte.php";
    public final String linkLogin = url + "loginEjemplo.php";
    public final String linkRegistro = url + "insertarUsuario.php";
    public final String linkConfiguracion = url + "configuracion.php";
    public final String linkTarjetas = url + "tarjetas.php";
    public final String linkUsuario = url + "usuario.php";


    //Correo de soporte
    public final String correoValrarel = "soporte@ejemploapp.example";

    //Respuestas Minimas Validadas
    public final  int noMinRespuestaCorrecta = 3;

    //Mínimo de tarjetas respondidas
    public final  int noMinRespuestaVerHoy = 4;

    //Claves  de paquetes
    public final  String clPaqueteTodaMed = "TODAMED";
    public final  String clPaqueteEnarm = "ENARM";
    public final  String clPaqueteCto = "CTO";
    public final  String clPaqueteGuyton = "GUYTON";
    public final  String clPaqueteMIA = "MIA";

    public final  int maximoRepasosPorPaquete = 90;
}
