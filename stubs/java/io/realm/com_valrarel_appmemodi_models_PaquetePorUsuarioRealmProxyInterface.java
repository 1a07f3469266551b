// Stand-in for the interface that Realm's annotation processor generates for models.PaquetePorUsuario:
// the realmGet$/realmSet$ accessors that PaquetePorUsuario.java overrides (one pair per field).
package io.realm;

import java.util.Date;

public interface com_valrarel_appmemodi_models_PaquetePorUsuarioRealmProxyInterface {
    String realmGet$clPaquete();
    boolean realmGet$consultarTarjetasServidor();
    String realmGet$descripcionDelPaquete();
    Date realmGet$feCreacion();
    Date realmGet$feModificacion();
    Date realmGet$feUltimaConsultaTarjetasNuevas();
    int realmGet$idConfiguracionApp();
    int realmGet$idConfiguracionPaquete();
    int realmGet$idPaquete();
    String realmGet$nmPaquete();
    int realmGet$noMaxMeses();
    int realmGet$noMaxTarjetas();
    float realmGet$noMesesACabar();
    int realmGet$noMinMeses();
    int realmGet$noMinTarjetas();
    int realmGet$noRepasorEnCola();
    int realmGet$noRepasosDia();
    int realmGet$noTarjetasDia();
    int realmGet$noTarjetasNuevas();
    int realmGet$noTarjetasVistas();
    int realmGet$noTotalTarjetas();
    boolean realmGet$paqueteSinConfiguracionInicial();
    boolean realmGet$primerConsulta();
    boolean realmGet$suscripcionVencida();
    String realmGet$usuario();
    void realmSet$clPaquete(String clPaquete);
    void realmSet$consultarTarjetasServidor(boolean consultarTarjetasServidor);
    void realmSet$descripcionDelPaquete(String descripcionDelPaquete);
    void realmSet$feCreacion(Date feCreacion);
    void realmSet$feModificacion(Date feModificacion);
    void realmSet$feUltimaConsultaTarjetasNuevas(Date feUltimaConsultaTarjetasNuevas);
    void realmSet$idConfiguracionApp(int idConfiguracionApp);
    void realmSet$idConfiguracionPaquete(int idConfiguracionPaquete);
    void realmSet$idPaquete(int idPaquete);
    void realmSet$nmPaquete(String nmPaquete);
    void realmSet$noMaxMeses(int noMaxMeses);
    void realmSet$noMaxTarjetas(int noMaxTarjetas);
    void realmSet$noMesesACabar(float noMesesACabar);
    void realmSet$noMinMeses(int noMinMeses);
    void realmSet$noMinTarjetas(int noMinTarjetas);
    void realmSet$noRepasorEnCola(int noRepasorEnCola);
    void realmSet$noRepasosDia(int noRepasosDia);
    void realmSet$noTarjetasDia(int noTarjetasDia);
    void realmSet$noTarjetasNuevas(int noTarjetasNuevas);
    void realmSet$noTarjetasVistas(int noTarjetasVistas);
    void realmSet$noTotalTarjetas(int noTotalTarjetas);
    void realmSet$paqueteSinConfiguracionInicial(boolean paqueteSinConfiguracionInicial);
    void realmSet$primerConsulta(boolean primerConsulta);
    void realmSet$suscripcionVencida(boolean suscripcionVencida);
    void realmSet$usuario(String usuario);
}
