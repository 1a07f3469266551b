/*
 * Realm model of one subscription record. It has only private fields with getters and setters and
 * no logic, so Realm stores each field as given. The two-argument constructor fills only
 * idSuscripcion and clUsuario, and every other field keeps its Java default (0, false or null)
 * until a setter runs. clEstatus, clUsuario, idOrdenCompra, noDiasConfirmarCompra and
 * clCompraAnticipada have setters but no getters in this class.
 */
package com.valrarel.appmemodi.models;

import java.util.Date;

import io.realm.RealmObject;

/**
 * A subscription of the user to a package (trial PBA, MENSUAL or ANUAL), as the backend lists it.
 */
public class Suscripcion extends RealmObject {

    /**
     * idSuscripcion is the numeric id. It is separate from the text idCSuscripcion, and nothing in
     * this class ties the two together.
     */
    private int idSuscripcion;
    private boolean clEstatus;
    private String clTipoSuscripcion;
    private Date feInicio;
    private Date feFin;
    private String tokenCompra;
    private int idPaquete;
    /**
     * This flag is stored on its own. The class never derives it from feInicio or feFin, so it
     * changes only through setSuscripcionVencida.
     */
    private boolean suscripcionVencida;
    private String clUsuario;
    private String idCSuscripcion;
    private String idOrdenCompra;
    /**
     * These two day counts are plain ints with no range check, so negative or zero values are
     * stored exactly as set.
     */
    private int noDiasConfirmarCompra;
    private int noDiasProrroga;
    private String clVigencia;
    private boolean clCompraAnticipada;
    private boolean fgCompraValidada;
    private String nmPaquete;

    /**
     * Realm needs a public no-argument constructor to build managed instances, so this one must
     * stay.
     */
    public Suscripcion() {
    }

    /**
     * Only the id and the user are set. Numbers stay 0, booleans false, and text and dates null
     * until their setters run.
     */
    public Suscripcion(int idSuscripcion, String clUsuario) {
        this.idSuscripcion = idSuscripcion;
        this.clUsuario = clUsuario;
    }

    public void setClEstatus(boolean clEstatus) {
        this.clEstatus = clEstatus;
    }

    public String getClTipoSuscripcion() {
        return clTipoSuscripcion;
    }

    public void setClTipoSuscripcion(String clTipoSuscripcion) {
        this.clTipoSuscripcion = clTipoSuscripcion;
    }

    public Date getFeInicio() {
        return feInicio;
    }

    public void setFeInicio(Date feInicio) {
        this.feInicio = feInicio;
    }

    public Date getFeFin() {
        return feFin;
    }

    public void setFeFin(Date feFin) {
        this.feFin = feFin;
    }

    public String getTokenCompra() {
        return tokenCompra;
    }

    public void setTokenCompra(String tokenCompra) {
        this.tokenCompra = tokenCompra;
    }

    public int getIdPaquete() {
        return idPaquete;
    }

    public void setIdPaquete(int idPaquete) {
        this.idPaquete = idPaquete;
    }

    public boolean isSuscripcionVencida() {
        return suscripcionVencida;
    }

    public void setSuscripcionVencida(boolean suscripcionVencida) {
        this.suscripcionVencida = suscripcionVencida;
    }

    public void setClUsuario(String clUsuario) {
        this.clUsuario = clUsuario;
    }

    public String getIdCSuscripcion() {
        return idCSuscripcion;
    }

    public void setIdCSuscripcion(String idCSuscripcion) {
        this.idCSuscripcion = idCSuscripcion;
    }

    public void setIdOrdenCompra(String idOrdenCompra) {
        this.idOrdenCompra = idOrdenCompra;
    }

    public void setNoDiasConfirmarCompra(int noDiasConfirmarCompra) {
        this.noDiasConfirmarCompra = noDiasConfirmarCompra;
    }

    public int getNoDiasProrroga() {
        return noDiasProrroga;
    }

    public void setNoDiasProrroga(int noDiasProrroga) {
        this.noDiasProrroga = noDiasProrroga;
    }

    public String getClVigencia() {
        return clVigencia;
    }

    public void setClVigencia(String clVigencia) {
        this.clVigencia = clVigencia;
    }

    public void setClCompraAnticipada(boolean clCompraAnticipada) {
        this.clCompraAnticipada = clCompraAnticipada;
    }

    public boolean isFgCompraValidada() {
        return fgCompraValidada;
    }

    public void setFgCompraValidada(boolean fgCompraValidada) {
        this.fgCompraValidada = fgCompraValidada;
    }

    public String getNmPaquete() {
        return nmPaquete;
    }

    public void setNmPaquete(String nmPaquete) {
        this.nmPaquete = nmPaquete;
    }
}
