/*
 * Persists one Date as a Realm object without a primary key, so each insert adds a separate row.
 */
package com.valrarel.appmemodi.models;

import io.realm.RealmObject;

import java.util.Date;

public class FechaConsultaServicio extends RealmObject {

    private Date feConsultaServicio;

    public FechaConsultaServicio(Date feConsultaServicio) {
        setFeConsultaServicio(feConsultaServicio);
    }

    /**
     * Realm uses this constructor when loading rows, and the date stays null until it is set.
     */
    public FechaConsultaServicio() {
    }

    public Date getFeConsultaServicio() {
        return feConsultaServicio;
    }

    public void setFeConsultaServicio(Date feConsultaServicio) {
        this.feConsultaServicio = feConsultaServicio;
    }
}
