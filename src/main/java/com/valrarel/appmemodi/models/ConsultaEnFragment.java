/*
 * Persists a single boolean flag as a Realm object without a primary key, so each insert adds
 * another row.
 */
package com.valrarel.appmemodi.models;

import io.realm.RealmObject;

public class ConsultaEnFragment extends RealmObject {

    /**
     * The flag starts false, and both constructors reset it to false before any argument is
     * applied.
     */
    private boolean consultaEnFragment = false;

    public ConsultaEnFragment() {
        setConsultaEnFragment(false);
    }

    public ConsultaEnFragment(boolean consultaEnFragment) {
        setConsultaEnFragment(false);
        setConsultaEnFragment(consultaEnFragment);
    }

    public boolean isConsultaEnFragment() {
        return consultaEnFragment;
    }

    public void setConsultaEnFragment(boolean consultaEnFragment) {
        this.consultaEnFragment = consultaEnFragment;
    }
}
