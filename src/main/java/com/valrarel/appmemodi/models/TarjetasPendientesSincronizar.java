/*
 * Holds one record that Realm persists, as fifteen private fields, each reached through a plain
 * getter and setter with no checks or logic of its own. Callers fill an instance through the
 * setters, and Realm stores and loads it because the class extends RealmObject.
 */
package com.valrarel.appmemodi.models;

import io.realm.RealmObject;

import java.util.Date;

public class TarjetasPendientesSincronizar extends RealmObject{

    /**
     * The int fields default to 0 when never set, so a stored 0 cannot be told apart from a
     * missing value.
     */
    private int idTarjeta;
    private String dsPregunta;
    private String dsTarjeta;
    private String dsFuente;
    private String nbImagen;
    private int noRespuestasCorrectasConsecutivas;
    /**
     * This field is a boxed Double, unlike the int counters, so it may hold null; unboxing a null
     * return from the getter into a double throws NullPointerException.
     */
    private Double noFacilidad;
    private int noCalificacion;
    /**
     * Both Date fields stay null until a setter assigns them.
     */
    private Date feUltimaRevision;
    private Date FeFinObtencionTarjetas;
    private int idConfigPaquete;
    private int idKPaquete;
    private int idPaquete;
    private String tipoTarjeta;
    private String clUsuario;


    /**
     * Realm needs a public no-argument constructor to build managed instances; every field keeps
     * its default of 0 or null.
     */
    public TarjetasPendientesSincronizar() {
    }

    /**
     * This constructor sets only idTarjeta, and all other fields keep their defaults.
     */
    public TarjetasPendientesSincronizar(int idTarjeta) {
        this.idTarjeta = idTarjeta;
    }

    public int getIdTarjeta() {
        return idTarjeta;
    }

    public void setIdTarjeta(int idTarjeta) {
        this.idTarjeta = idTarjeta;
    }

    public String getDsPregunta() {
        return dsPregunta;
    }

    public void setDsPregunta(String dsPregunta) {
        this.dsPregunta = dsPregunta;
    }

    public String getDsTarjeta() {
        return dsTarjeta;
    }

    public void setDsTarjeta(String dsTarjeta) {
        this.dsTarjeta = dsTarjeta;
    }

    public String getDsFuente() {
        return dsFuente;
    }

    public void setDsFuente(String dsFuente) {
        this.dsFuente = dsFuente;
    }

    public String getNbImagen() {
        return nbImagen;
    }

    public void setNbImagen(String nbImagen) {
        this.nbImagen = nbImagen;
    }

    public int getNoRespuestasCorrectasConsecutivas() {
        return noRespuestasCorrectasConsecutivas;
    }

    public void setNoRespuestasCorrectasConsecutivas(int noRespuestasCorrectasConsecutivas) {
        this.noRespuestasCorrectasConsecutivas = noRespuestasCorrectasConsecutivas;
    }

    public Double getNoFacilidad() {
        return noFacilidad;
    }

    public void setNoFacilidad(Double noFacilidad) {
        this.noFacilidad = noFacilidad;
    }

    public int getNoCalificacion() {
        return noCalificacion;
    }

    public void setNoCalificacion(int noCalificacion) {
        this.noCalificacion = noCalificacion;
    }

    public Date getFeUltimaRevision() {
        return feUltimaRevision;
    }

    public void setFeUltimaRevision(Date feUltimaRevision) {
        this.feUltimaRevision = feUltimaRevision;
    }

    public Date getFeFinObtencionTarjetas() {
        return FeFinObtencionTarjetas;
    }

    public void setFeFinObtencionTarjetas(Date feFinObtencionTarjetas) {
        // The parameter name differs in case from the capitalised field, so the assignment needs
        // no this to reach the field.
        FeFinObtencionTarjetas = feFinObtencionTarjetas;
    }

    public int getIdConfigPaquete() {
        return idConfigPaquete;
    }

    public void setIdConfigPaquete(int idConfigPaquete) {
        this.idConfigPaquete = idConfigPaquete;
    }

    public int getIdKPaquete() {
        return idKPaquete;
    }

    public void setIdKPaquete(int idKPaquete) {
        this.idKPaquete = idKPaquete;
    }

    public int getIdPaquete() {
        return idPaquete;
    }

    public void setIdPaquete(int idPaquete) {
        this.idPaquete = idPaquete;
    }

    public String getTipoTarjeta() {
        return tipoTarjeta;
    }

    public void setTipoTarjeta(String tipoTarjeta) {
        this.tipoTarjeta = tipoTarjeta;
    }

    public String getClUsuario() {
        return clUsuario;
    }

    public void setClUsuario(String clUsuario) {
        this.clUsuario = clUsuario;
    }
}
