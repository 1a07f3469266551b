/*
 * Persists one subscription catalog entry as a Realm object, keyed by the idSuscripcion string.
 * Every other field is a plain value that is read and written through its matching getter and
 * setter, with no validation or conversion.
 */
package com.valrarel.appmemodi.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class CatalogoSuscripciones extends RealmObject {

    /**
     * Realm rejects a second stored object with the same idSuscripcion, so each id must be unique
     * before insert; after the no-argument constructor it stays null until set.
     */
    @PrimaryKey
    private String idSuscripcion;
    private String nmTitulo;
    private String dsDescripcion;
    private int idPaquete;
    private String clPeriodoFacturacion;
    /**
     * The price is held as text, so any arithmetic needs parsing by the caller; the setter stores
     * whatever string it receives.
     */
    private String mnPrecio;
    private int noDiasProrroga;
    /**
     * There is no range check, so the setter accepts any float, including negatives.
     */
    private float noPorgentajeDescuento;

    /**
     * Realm needs this public no-argument constructor to build instances when it reads results.
     */
    public CatalogoSuscripciones() {
    }

    public CatalogoSuscripciones(String idSuscripcion) {
        this.idSuscripcion = idSuscripcion;
    }

    public String getIdSuscripcion() {
        return idSuscripcion;
    }

    public void setIdSuscripcion(String idSuscripcion) {
        this.idSuscripcion = idSuscripcion;
    }

    public String getNmTitulo() {
        return nmTitulo;
    }

    public void setNmTitulo(String nmTitulo) {
        this.nmTitulo = nmTitulo;
    }

    public String getDsDescripcion() {
        return dsDescripcion;
    }

    public void setDsDescripcion(String dsDescripcion) {
        this.dsDescripcion = dsDescripcion;
    }

    public int getIdPaquete() {
        return idPaquete;
    }

    public void setIdPaquete(int idPaquete) {
        this.idPaquete = idPaquete;
    }

    public String getClPeriodoFacturacion() {
        return clPeriodoFacturacion;
    }

    public void setClPeriodoFacturacion(String clPeriodoFacturacion) {
        this.clPeriodoFacturacion = clPeriodoFacturacion;
    }

    public String getMnPrecio() {
        return mnPrecio;
    }

    public void setMnPrecio(String mnPrecio) {
        this.mnPrecio = mnPrecio;
    }

    public int getNoDiasProrroga() {
        return noDiasProrroga;
    }

    public void setNoDiasProrroga(int noDiasProrroga) {
        this.noDiasProrroga = noDiasProrroga;
    }

    public float getNoPorgentajeDescuento() {
        return noPorgentajeDescuento;
    }

    public void setNoPorgentajeDescuento(float noPorgentajeDescuento) {
        this.noPorgentajeDescuento = noPorgentajeDescuento;
    }
}
