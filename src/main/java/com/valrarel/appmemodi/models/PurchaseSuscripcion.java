/*
 * Records one subscription purchase as a Realm-persisted object keyed by its purchase token
 * string. Public getters and setters forward to realmGet$/realmSet$ methods, which in this class
 * read and write the fields directly, so a RealmObjectProxy subclass can redirect them. The
 * token-taking constructor sets the key at creation. The no-argument one leaves it null until
 * setClTokenPurchase is called.
 */
package com.valrarel.appmemodi.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.com_valrarel_appmemodi_models_PurchaseSuscripcionRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class PurchaseSuscripcion extends RealmObject
        implements com_valrarel_appmemodi_models_PurchaseSuscripcionRealmProxyInterface {

    /**
     * The String primary key starts as null under the no-argument constructor. Each stored
     * purchase needs its own token, supplied through the other constructor or setClTokenPurchase.
     */
    @PrimaryKey
    private String clTokenPurchase;
    private String idSuscripcion;
    private String idOrden;
    private int clEstatusPurchase;
    /**
     * Stored as a plain long exactly as passed; this class fixes no unit for it.
     */
    private long time;
    private boolean compraConfirmada;
    /**
     * Package-private, unlike the other fields, but the public accessors still read and write it
     * through realmGet$/realmSet$.
     */
    int idPaquete;

    /**
     * Context injection comes first, so on a proxy the token is written through realmSet$ with the
     * Realm context already set.
     */
    public PurchaseSuscripcion(String clTokenPurchase) {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        realmSet$clTokenPurchase(clTokenPurchase);
    }

    /**
     * Sets nothing beyond context injection: strings stay null, numbers 0 and compraConfirmada
     * false.
     */
    public PurchaseSuscripcion() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String getClTokenPurchase() {
        return realmGet$clTokenPurchase();
    }

    public void setClTokenPurchase(String clTokenPurchase) {
        realmSet$clTokenPurchase(clTokenPurchase);
    }

    public String getIdSuscripcion() {
        return realmGet$idSuscripcion();
    }

    public void setIdSuscripcion(String idSuscripcion) {
        realmSet$idSuscripcion(idSuscripcion);
    }

    public String getIdOrden() {
        return realmGet$idOrden();
    }

    public void setIdOrden(String idOrden) {
        realmSet$idOrden(idOrden);
    }

    public int getClEstatusPurchase() {
        return realmGet$clEstatusPurchase();
    }

    public void setClEstatusPurchase(int clEstatusPurchase) {
        realmSet$clEstatusPurchase(clEstatusPurchase);
    }

    public long getTime() {
        return realmGet$time();
    }

    public void setTime(long time) {
        realmSet$time(time);
    }

    public boolean isCompraConfirmada() {
        return realmGet$compraConfirmada();
    }

    public void setCompraConfirmada(boolean compraConfirmada) {
        realmSet$compraConfirmada(compraConfirmada);
    }

    public int getIdPaquete() {
        return realmGet$idPaquete();
    }

    public void setIdPaquete(int idPaquete) {
        realmSet$idPaquete(idPaquete);
    }

    @Override
    public int realmGet$clEstatusPurchase() {
        return clEstatusPurchase;
    }

    @Override
    public String realmGet$clTokenPurchase() {
        return clTokenPurchase;
    }

    @Override
    public boolean realmGet$compraConfirmada() {
        return compraConfirmada;
    }

    @Override
    public String realmGet$idOrden() {
        return idOrden;
    }

    @Override
    public int realmGet$idPaquete() {
        return idPaquete;
    }

    @Override
    public String realmGet$idSuscripcion() {
        return idSuscripcion;
    }

    @Override
    public long realmGet$time() {
        return time;
    }

    /**
     * Interface setters assign the fields directly without validation; every public setter above
     * routes through them.
     */
    @Override
    public void realmSet$clEstatusPurchase(int clEstatusPurchase) {
        this.clEstatusPurchase = clEstatusPurchase;
    }

    @Override
    public void realmSet$clTokenPurchase(String clTokenPurchase) {
        this.clTokenPurchase = clTokenPurchase;
    }

    @Override
    public void realmSet$compraConfirmada(boolean compraConfirmada) {
        this.compraConfirmada = compraConfirmada;
    }

    @Override
    public void realmSet$idOrden(String idOrden) {
        this.idOrden = idOrden;
    }

    @Override
    public void realmSet$idPaquete(int idPaquete) {
        this.idPaquete = idPaquete;
    }

    @Override
    public void realmSet$idSuscripcion(String idSuscripcion) {
        this.idSuscripcion = idSuscripcion;
    }

    @Override
    public void realmSet$time(long time) {
        this.time = time;
    }
}
