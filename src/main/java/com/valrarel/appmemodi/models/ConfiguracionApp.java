/*
 * Persists one user's app configuration as a Realm object keyed by the integer idConfiguracion. It
 * holds the notification settings, creation and modification dates and a session flag. Fields
 * change only through the accessors, and nothing here fills in the dates or checks them.
 */
package com.valrarel.appmemodi.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.util.Date;

public class ConfiguracionApp extends RealmObject {

    @PrimaryKey
    private int idConfiguracion;
    @Required
    private String clUsuario;
    @Required
    private String horaIniciaDía;
    /**
     * Java defaults this flag and sesionIniciada to false until a setter runs.
     */
    private boolean clEstatusNotificaciones;
    private Date feCreacion;
    private Date feModificacion;
    private String hrNotificaciones;
    private boolean sesionIniciada;

    /**
     * This constructor is for Realm's own use and leaves idConfiguracion at 0, so two objects
     * saved without setting it clash on the primary key.
     */
    public ConfiguracionApp() {
    }

    /**
     * Only the user and key are set here; horaIniciaDía is still null and must be filled before
     * saving, because it is required.
     */
    public ConfiguracionApp(String pUsuario, int idConfiguracion) {
        this.idConfiguracion = idConfiguracion;
        this.clUsuario = pUsuario;
    }

    public boolean isSesionIniciada() {
        return sesionIniciada;
    }

    public void setSesionIniciada(boolean sesionIniciada) {
        this.sesionIniciada = sesionIniciada;
    }

    public int getIdConfiguracion() {
        return idConfiguracion;
    }

    public void setIdConfiguracion(int idConfiguracion) {
        this.idConfiguracion = idConfiguracion;
    }

    public String getClUsuario() {
        return clUsuario;
    }

    public void setClUsuario(String clUsuario) {
        this.clUsuario = clUsuario;
    }

    public String getHoraIniciaDía() {
        return horaIniciaDía;
    }

    public void setHoraIniciaDía(String horaIniciaDía) {
        this.horaIniciaDía = horaIniciaDía;
    }

    public boolean isClEstatusNotificaciones() {
        return clEstatusNotificaciones;
    }

    public void setClEstatusNotificaciones(boolean clEstatusNotificaciones) {
        this.clEstatusNotificaciones = clEstatusNotificaciones;
    }

    public Date getFeCreacion() {
        return feCreacion;
    }

    public void setFeCreacion(Date feCreacion) {
        this.feCreacion = feCreacion;
    }

    public Date getFeModificacion() {
        return feModificacion;
    }

    public void setFeModificacion(Date feModificacion) {
        this.feModificacion = feModificacion;
    }

    public String getHrNotificaciones() {
        return hrNotificaciones;
    }

    public void setHrNotificaciones(String hrNotificaciones) {
        this.hrNotificaciones = hrNotificaciones;
    }
}
