/*
 * Realm model of a record keyed by idPaquete. It holds name and description texts, a creation
 * date, month limits, a count of trial days, flags for monthly and yearly contracts, prices kept
 * as text, subscription ids and discount percentages as floats. It only stores and returns values
 * through plain getters and setters; no field is computed or validated.
 */
package com.valrarel.appmemodi.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class CatalogoPaquetes extends RealmObject {

    /**
     * Realm enforces uniqueness: inserting a second object with an id already stored throws.
     */
    @PrimaryKey
    private int idPaquete;

    private String nmPaquete;
    private String dsPaquete;
    private Date feAlta;
    private String dsVistaGralPaquete;
    private int noMinMeses;
    private int noMaximoMeses;
    private boolean paqueteDefault;
    private int noDiasPrueba;
    private boolean fgPaqueteMensualContratado;
    private boolean fgPaqueteAnualContratado;
    /**
     * Prices are kept as text, so any arithmetic on them needs parsing first.
     */
    private String mnPrecioMensualPaquete;
    private String mnPrecioAnualPaquete;
    private String idSuscripcionMensual;
    private String idSuscripcionAnual;
    /**
     * Stored as float with no range check; the setters accept any value.
     */
    private float porcentajeDescuentoMensual;
    private float porcentajeDescuentoAnual;

    //Constructores
    public CatalogoPaquetes(int idPaquete) {
        this.idPaquete = idPaquete;
    }

    /**
     * Realm needs a public no-argument constructor to create instances when it reads results.
     */
    public CatalogoPaquetes() {
    }
    //Metodos
    public int getIdPaquete() {
        // Once the object is managed by Realm, these accessors read and write the stored record,
        // so they must run on the Realm's thread, and setters only inside a write transaction.
        return idPaquete;
    }

    /**
     * Realm rejects a change of the primary key on a managed object, so set it before copying the
     * object into Realm.
     */
    public void setIdPaquete(int idPaquete) {
        this.idPaquete = idPaquete;
    }

    public String getNmPaquete() {
        return nmPaquete;
    }

    public void setNmPaquete(String nmPaquete) {
        this.nmPaquete = nmPaquete;
    }

    public String getDsPaquete() {
        return dsPaquete;
    }

    public void setDsPaquete(String dsPaquete) {
        this.dsPaquete = dsPaquete;
    }

    /**
     * Null is allowed here because the field is an object type, not a primitive.
     */
    public Date getFeAlta() {
        return feAlta;
    }

    public void setFeAlta(Date feAlta) {
        this.feAlta = feAlta;
    }

    public String getDsVistaGralPaquete() {
        return dsVistaGralPaquete;
    }

    public void setDsVistaGralPaquete(String dsVistaGralPaquete) {
        this.dsVistaGralPaquete = dsVistaGralPaquete;
    }

    public int getNoMinMeses() {
        return noMinMeses;
    }

    public void setNoMinMeses(int noMinMeses) {
        this.noMinMeses = noMinMeses;
    }

    public int getNoMaximoMeses() {
        return noMaximoMeses;
    }

    public void setNoMaximoMeses(int noMaximoMeses) {
        this.noMaximoMeses = noMaximoMeses;
    }

    public boolean isPaqueteDefault() {
        return paqueteDefault;
    }

    public void setPaqueteDefault(boolean paqueteDefault) {
        this.paqueteDefault = paqueteDefault;
    }

    public int getNoDiasPrueba() {
        return noDiasPrueba;
    }

    public void setNoDiasPrueba(int noDiasPrueba) {
        this.noDiasPrueba = noDiasPrueba;
    }

    public boolean isFgPaqueteMensualContratado() {
        return fgPaqueteMensualContratado;
    }

    public void setFgPaqueteMensualContratado(boolean fgPaqueteMensualContratado) {
        this.fgPaqueteMensualContratado = fgPaqueteMensualContratado;
    }

    public boolean isFgPaqueteAnualContratado() {
        return fgPaqueteAnualContratado;
    }

    public void setFgPaqueteAnualContratado(boolean fgPaqueteAnualContratado) {
        this.fgPaqueteAnualContratado = fgPaqueteAnualContratado;
    }

    public String getMnPrecioMensualPaquete() {
        return mnPrecioMensualPaquete;
    }

    public void setMnPrecioMensualPaquete(String mnPrecioMensualPaquete) {
        this.mnPrecioMensualPaquete = mnPrecioMensualPaquete;
    }

    public String getMnPrecioAnualPaquete() {
        return mnPrecioAnualPaquete;
    }

    public void setMnPrecioAnualPaquete(String mnPrecioAnualPaquete) {
        this.mnPrecioAnualPaquete = mnPrecioAnualPaquete;
    }

    public String getIdSuscripcionMensual() {
        return idSuscripcionMensual;
    }

    public void setIdSuscripcionMensual(String idSuscripcionMensual) {
        this.idSuscripcionMensual = idSuscripcionMensual;
    }

    public String getIdSuscripcionAnual() {
        return idSuscripcionAnual;
    }

    public void setIdSuscripcionAnual(String idSuscripcionAnual) {
        this.idSuscripcionAnual = idSuscripcionAnual;
    }

    public float getPorcentajeDescuentoMensual() {
        return porcentajeDescuentoMensual;
    }

    public void setPorcentajeDescuentoMensual(float porcentajeDescuentoMensual) {
        this.porcentajeDescuentoMensual = porcentajeDescuentoMensual;
    }

    public float getPorcentajeDescuentoAnual() {
        return porcentajeDescuentoAnual;
    }

    public void setPorcentajeDescuentoAnual(float porcentajeDescuentoAnual) {
        this.porcentajeDescuentoAnual = porcentajeDescuentoAnual;
    }
}
