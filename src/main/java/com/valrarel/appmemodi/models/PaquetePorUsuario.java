/*
 * Holds one user's settings and counters for a package as a Realm-persisted object, keyed by
 * idConfiguracionPaquete. Every public getter and setter forwards to a matching realmGet$ or
 * realmSet$ method. In this class those methods read or write the backing field directly. When the
 * instance is a RealmObjectProxy subclass, the same calls can be overridden to go through Realm
 * instead. Both constructors first inject the proxy's object context, then set the flags and
 * counters through realmSet$, so initial values take the same path as later updates.
 */
package com.valrarel.appmemodi.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_valrarel_appmemodi_models_PaquetePorUsuarioRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

/**
 * Implements the Realm proxy interface for this model, giving every persisted field a
 * realmGet$/realmSet$ pair that a managed subclass can override.
 */
public class PaquetePorUsuario extends RealmObject
        implements com_valrarel_appmemodi_models_PaquetePorUsuarioRealmProxyInterface {
    private int idConfiguracionApp;
    private String nmPaquete;
    private String descripcionDelPaquete;
    /**
     * Neither constructor assigns this primary key, so it stays 0 until setIdConfiguracionPaquete
     * is called. Realm keys stored rows on this int, so each stored instance needs its own value.
     */
    @PrimaryKey
    private int idConfiguracionPaquete;
    private int noRepasorEnCola;
    private int noRepasosDia;
    private int idPaquete;
    /**
     * Declared as float, unlike the other counts, so it can hold fractional values such as 1.5.
     */
    private float noMesesACabar;
    private int noTarjetasDia;
    private int noMinMeses;
    private int noMaxMeses;
    private int noTotalTarjetas;
    /**
     * The three Date fields start as null; neither constructor assigns them.
     */
    private Date feCreacion;
    private Date feModificacion;
    /**
     * Only the three-argument constructor or setUsuario assigns this; the no-argument constructor
     * leaves it null.
     */
    private String usuario;
    private int noTarjetasNuevas;
    private boolean consultarTarjetasServidor;
    private Date feUltimaConsultaTarjetasNuevas;
    private boolean suscripcionVencida;
    private int noTarjetasVistas;
    private boolean paqueteSinConfiguracionInicial;
    private int noMinTarjetas;
    private int noMaxTarjetas;
    private boolean primerConsulta;
    private String clPaquete;

    /**
     * Leaves all identifiers, names, descriptions, dates and configured limits at their Java
     * defaults (0, 0.0f or null).
     */
    public PaquetePorUsuario() {
        // Injection happens before any realmSet$ call so that, on a proxy, those calls already run
        // with its Realm context in place.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        // These values equal the Java field defaults anyway. They are written through realmSet$ so
        // that a proxy receives them too, not only the plain fields.
        realmSet$consultarTarjetasServidor(false);
        realmSet$suscripcionVencida(false);
        realmSet$noTarjetasNuevas(0);
        realmSet$noTarjetasVistas(0);
        realmSet$paqueteSinConfiguracionInicial(false);
        realmSet$primerConsulta(false);
        realmSet$noRepasorEnCola(0);
        realmSet$noRepasosDia(0);
    }

    /**
     * Applies the same defaults as the no-argument constructor and then stores the three given
     * values. The primary key idConfiguracionPaquete is still left at 0.
     */
    public PaquetePorUsuario(String nmPaquete, String usuario, int idPaquete) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$consultarTarjetasServidor(false);
        realmSet$suscripcionVencida(false);
        realmSet$noTarjetasNuevas(0);
        realmSet$noTarjetasVistas(0);
        realmSet$paqueteSinConfiguracionInicial(false);
        realmSet$primerConsulta(false);
        realmSet$noRepasorEnCola(0);
        realmSet$noRepasosDia(0);
        // idPaquete, nmPaquete and usuario are stored exactly as passed; null strings and any int
        // are accepted without checks.
        realmSet$idPaquete(idPaquete);
        realmSet$nmPaquete(nmPaquete);
        realmSet$usuario(usuario);
    }

    /**
     * Public accessors call realmGet$/realmSet$ rather than touching the fields. On a managed
     * proxy, reads and writes then reach the stored object instead of these Java fields.
     */
    public int getIdConfiguracionApp() {
        return realmGet$idConfiguracionApp();
    }

    public void setIdConfiguracionApp(int idConfiguracionApp) {
        realmSet$idConfiguracionApp(idConfiguracionApp);
    }

    public String getDescripcionDelPaquete() {
        return realmGet$descripcionDelPaquete();
    }

    public void setDescripcionDelPaquete(String descripcionDelPaquete) {
        realmSet$descripcionDelPaquete(descripcionDelPaquete);
    }

    public int getIdConfiguracionPaquete() {
        return realmGet$idConfiguracionPaquete();
    }

    public void setIdConfiguracionPaquete(int idConfiguracionPaquete) {
        realmSet$idConfiguracionPaquete(idConfiguracionPaquete);
    }

    /**
     * The float is returned and stored unchanged; no rounding or range check is applied on either
     * side.
     */
    public float getNoMesesACabar() {
        return realmGet$noMesesACabar();
    }

    public void setNoMesesACabar(float noMesesACabar) {
        realmSet$noMesesACabar(noMesesACabar);
    }

    public int getNoTarjetasDia() {
        return realmGet$noTarjetasDia();
    }

    public void setNoTarjetasDia(int noTarjetasDia) {
        realmSet$noTarjetasDia(noTarjetasDia);
    }

    public int getNoTotalTarjetas() {
        return realmGet$noTotalTarjetas();
    }

    public void setNoTotalTarjetas(int noTotalTarjetas) {
        realmSet$noTotalTarjetas(noTotalTarjetas);
    }

    /**
     * noMinMeses and noMaxMeses are stored independently; nothing in this class keeps the minimum
     * at or below the maximum.
     */
    public int getNoMinMeses() {
        return realmGet$noMinMeses();
    }

    public void setNoMinMeses(int noMinMeses) {
        realmSet$noMinMeses(noMinMeses);
    }

    public int getNoMaxMeses() {
        return realmGet$noMaxMeses();
    }

    public void setNoMaxMeses(int noMaxMeses) {
        realmSet$noMaxMeses(noMaxMeses);
    }

    public int getIdPaquete() {
        return realmGet$idPaquete();
    }

    public void setIdPaquete(int idPaquete) {
        realmSet$idPaquete(idPaquete);
    }

    public String getNmPaquete() {
        return realmGet$nmPaquete();
    }

    public void setNmPaquete(String nmPaquete) {
        realmSet$nmPaquete(nmPaquete);
    }

    public String getUsuario() {
        return realmGet$usuario();
    }

    public void setUsuario(String usuario) {
        realmSet$usuario(usuario);
    }

    public Date getFeCreacion() {
        return realmGet$feCreacion();
    }

    public void setFeCreacion(Date feCreacion) {
        realmSet$feCreacion(feCreacion);
    }

    public Date getFeModificacion() {
        return realmGet$feModificacion();
    }

    public void setFeModificacion(Date feModificacion) {
        realmSet$feModificacion(feModificacion);
    }

    /**
     * Null until a caller sets it, since neither constructor assigns it.
     */
    public Date getFeUltimaConsultaTarjetasNuevas() {
        return realmGet$feUltimaConsultaTarjetasNuevas();
    }

    public void setFeUltimaConsultaTarjetasNuevas(Date feUltimaConsultaTarjetasNuevas) {
        realmSet$feUltimaConsultaTarjetasNuevas(feUltimaConsultaTarjetasNuevas);
    }

    /**
     * False after either constructor; within this class only setConsultarTarjetasServidor can
     * change it.
     */
    public boolean isConsultarTarjetasServidor() {
        return realmGet$consultarTarjetasServidor();
    }

    public void setConsultarTarjetasServidor(boolean consultarTarjetasServidor) {
        realmSet$consultarTarjetasServidor(consultarTarjetasServidor);
    }

    public boolean isSuscripcionVencida() {
        return realmGet$suscripcionVencida();
    }

    public void setSuscripcionVencida(boolean suscripcionVencida) {
        realmSet$suscripcionVencida(suscripcionVencida);
    }

    /**
     * Starts at 0 in both constructors. Any count, negative included, is accepted by the setter
     * below.
     */
    public int getNoTarjetasNuevas() {
        return realmGet$noTarjetasNuevas();
    }

    public void setNoTarjetasNuevas(int noTarjetasNuevas) {
        realmSet$noTarjetasNuevas(noTarjetasNuevas);
    }

    public int getNoTarjetasVistas() {
        return realmGet$noTarjetasVistas();
    }

    public void setNoTarjetasVistas(int noTarjetasVistas) {
        realmSet$noTarjetasVistas(noTarjetasVistas);
    }

    public boolean isPaqueteSinConfiguracionInicial() {
        return realmGet$paqueteSinConfiguracionInicial();
    }

    public void setPaqueteSinConfiguracionInicial(boolean paqueteSinConfiguracionInicial) {
        realmSet$paqueteSinConfiguracionInicial(paqueteSinConfiguracionInicial);
    }

    /**
     * As with the month limits, noMinTarjetas and noMaxTarjetas have no ordering check between
     * them here.
     */
    public int getNoMinTarjetas() {
        return realmGet$noMinTarjetas();
    }

    public void setNoMinTarjetas(int noMinTarjetas) {
        realmSet$noMinTarjetas(noMinTarjetas);
    }

    public int getNoMaxTarjetas() {
        return realmGet$noMaxTarjetas();
    }

    public void setNoMaxTarjetas(int noMaxTarjetas) {
        realmSet$noMaxTarjetas(noMaxTarjetas);
    }

    public boolean isPrimerConsulta() {
        return realmGet$primerConsulta();
    }

    public void setPrimerConsulta(boolean primerConsulta) {
        realmSet$primerConsulta(primerConsulta);
    }

    public String getClPaquete() {
        return realmGet$clPaquete();
    }

    public void setClPaquete(String clPaquete) {
        realmSet$clPaquete(clPaquete);
    }

    /**
     * Reset to 0 by both constructors, as is noRepasosDia; both setters accept any int.
     */
    public int getNoRepasorEnCola() {
        return realmGet$noRepasorEnCola();
    }

    public void setNoRepasorEnCola(int noRepasorEnCola) {
        realmSet$noRepasorEnCola(noRepasorEnCola);
    }

    public int getNoRepasosDia() {
        return realmGet$noRepasosDia();
    }

    public void setNoRepasosDia(int noRepasosDia) {
        realmSet$noRepasosDia(noRepasosDia);
    }

    /**
     * Base implementations of the proxy interface. In an unmanaged instance they simply return the
     * plain fields, and every public getter above reaches the data only through them.
     */
    @Override
    public String realmGet$clPaquete() {
        return clPaquete;
    }

    @Override
    public boolean realmGet$consultarTarjetasServidor() {
        return consultarTarjetasServidor;
    }

    @Override
    public String realmGet$descripcionDelPaquete() {
        return descripcionDelPaquete;
    }

    @Override
    public Date realmGet$feCreacion() {
        return feCreacion;
    }

    @Override
    public Date realmGet$feModificacion() {
        return feModificacion;
    }

    @Override
    public Date realmGet$feUltimaConsultaTarjetasNuevas() {
        return feUltimaConsultaTarjetasNuevas;
    }

    @Override
    public int realmGet$idConfiguracionApp() {
        return idConfiguracionApp;
    }

    /**
     * Returns the primary-key field, which is 0 unless setIdConfiguracionPaquete or
     * realmSet$idConfiguracionPaquete has run.
     */
    @Override
    public int realmGet$idConfiguracionPaquete() {
        return idConfiguracionPaquete;
    }

    @Override
    public int realmGet$idPaquete() {
        return idPaquete;
    }

    @Override
    public String realmGet$nmPaquete() {
        return nmPaquete;
    }

    @Override
    public int realmGet$noMaxMeses() {
        return noMaxMeses;
    }

    @Override
    public int realmGet$noMaxTarjetas() {
        return noMaxTarjetas;
    }

    @Override
    public float realmGet$noMesesACabar() {
        return noMesesACabar;
    }

    @Override
    public int realmGet$noMinMeses() {
        return noMinMeses;
    }

    @Override
    public int realmGet$noMinTarjetas() {
        return noMinTarjetas;
    }

    @Override
    public int realmGet$noRepasorEnCola() {
        return noRepasorEnCola;
    }

    @Override
    public int realmGet$noRepasosDia() {
        return noRepasosDia;
    }

    @Override
    public int realmGet$noTarjetasDia() {
        return noTarjetasDia;
    }

    @Override
    public int realmGet$noTarjetasNuevas() {
        return noTarjetasNuevas;
    }

    @Override
    public int realmGet$noTarjetasVistas() {
        return noTarjetasVistas;
    }

    @Override
    public int realmGet$noTotalTarjetas() {
        return noTotalTarjetas;
    }

    @Override
    public boolean realmGet$paqueteSinConfiguracionInicial() {
        return paqueteSinConfiguracionInicial;
    }

    @Override
    public boolean realmGet$primerConsulta() {
        return primerConsulta;
    }

    @Override
    public boolean realmGet$suscripcionVencida() {
        return suscripcionVencida;
    }

    @Override
    public String realmGet$usuario() {
        return usuario;
    }

    /**
     * The interface setters assign fields directly with no validation. Both constructors and all
     * public setters write through them.
     */
    @Override
    public void realmSet$clPaquete(String clPaquete) {
        this.clPaquete = clPaquete;
    }

    @Override
    public void realmSet$consultarTarjetasServidor(boolean consultarTarjetasServidor) {
        this.consultarTarjetasServidor = consultarTarjetasServidor;
    }

    @Override
    public void realmSet$descripcionDelPaquete(String descripcionDelPaquete) {
        this.descripcionDelPaquete = descripcionDelPaquete;
    }

    @Override
    public void realmSet$feCreacion(Date feCreacion) {
        this.feCreacion = feCreacion;
    }

    @Override
    public void realmSet$feModificacion(Date feModificacion) {
        this.feModificacion = feModificacion;
    }

    @Override
    public void realmSet$feUltimaConsultaTarjetasNuevas(Date feUltimaConsultaTarjetasNuevas) {
        this.feUltimaConsultaTarjetasNuevas = feUltimaConsultaTarjetasNuevas;
    }

    @Override
    public void realmSet$idConfiguracionApp(int idConfiguracionApp) {
        this.idConfiguracionApp = idConfiguracionApp;
    }

    /**
     * Writes the primary-key field by plain assignment; nothing here checks it against keys of
     * other stored objects.
     */
    @Override
    public void realmSet$idConfiguracionPaquete(int idConfiguracionPaquete) {
        this.idConfiguracionPaquete = idConfiguracionPaquete;
    }

    @Override
    public void realmSet$idPaquete(int idPaquete) {
        this.idPaquete = idPaquete;
    }

    @Override
    public void realmSet$nmPaquete(String nmPaquete) {
        this.nmPaquete = nmPaquete;
    }

    @Override
    public void realmSet$noMaxMeses(int noMaxMeses) {
        this.noMaxMeses = noMaxMeses;
    }

    @Override
    public void realmSet$noMaxTarjetas(int noMaxTarjetas) {
        this.noMaxTarjetas = noMaxTarjetas;
    }

    /**
     * Stores the float as given, including zero or negative values.
     */
    @Override
    public void realmSet$noMesesACabar(float noMesesACabar) {
        this.noMesesACabar = noMesesACabar;
    }

    @Override
    public void realmSet$noMinMeses(int noMinMeses) {
        this.noMinMeses = noMinMeses;
    }

    @Override
    public void realmSet$noMinTarjetas(int noMinTarjetas) {
        this.noMinTarjetas = noMinTarjetas;
    }

    @Override
    public void realmSet$noRepasorEnCola(int noRepasorEnCola) {
        this.noRepasorEnCola = noRepasorEnCola;
    }

    @Override
    public void realmSet$noRepasosDia(int noRepasosDia) {
        this.noRepasosDia = noRepasosDia;
    }

    @Override
    public void realmSet$noTarjetasDia(int noTarjetasDia) {
        this.noTarjetasDia = noTarjetasDia;
    }

    @Override
    public void realmSet$noTarjetasNuevas(int noTarjetasNuevas) {
        this.noTarjetasNuevas = noTarjetasNuevas;
    }

    @Override
    public void realmSet$noTarjetasVistas(int noTarjetasVistas) {
        this.noTarjetasVistas = noTarjetasVistas;
    }

    @Override
    public void realmSet$noTotalTarjetas(int noTotalTarjetas) {
        this.noTotalTarjetas = noTotalTarjetas;
    }

    @Override
    public void realmSet$paqueteSinConfiguracionInicial(boolean paqueteSinConfiguracionInicial) {
        this.paqueteSinConfiguracionInicial = paqueteSinConfiguracionInicial;
    }

    @Override
    public void realmSet$primerConsulta(boolean primerConsulta) {
        this.primerConsulta = primerConsulta;
    }

    @Override
    public void realmSet$suscripcionVencida(boolean suscripcionVencida) {
        this.suscripcionVencida = suscripcionVencida;
    }

    /**
     * Last interface setter; usuario may be null, since neither this method nor the constructor
     * that calls it checks it.
     */
    @Override
    public void realmSet$usuario(String usuario) {
        this.usuario = usuario;
    }
}
