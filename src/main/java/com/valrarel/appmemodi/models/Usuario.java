package com.valrarel.appmemodi.models;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * Realm-managed user record. There is one row per distinct usuario value, because that field is
 * the primary key.
 */
public class Usuario extends RealmObject{
    /**
     * <p>
     * Metodo para obtener el estatus del bloque por activación.
     * </p>
     * @return int bloquePorActivacion
     */
    public int getBloquePorActivacion() {
        return bloquePorActivacion;
    }

    /**
     * <p>
     * Metodo para actualizar el estatus del bloque por activación.
     * </p>
     * @param bloquePorActivacion
     */
    public void setBloquePorActivacion(int bloquePorActivacion) { this.bloquePorActivacion = bloquePorActivacion; }

    /**
     * Metodo para obtener la acción.
     * @return accion
     */
    public String getAccion() {
        return accion;
    }

    /**
     * <p>
     * Metodo para asignar la acción.
     *  </p>
     * @param accion
     */
    public void setAccion(String accion) {
        this.accion = accion;
    }

    /**
     * Metodo para obtener el atributo existe.
     *
     * @return int existe
     */
    public int getExiste() {
        return existe;
    }

    /**
     * Metodo para actualizar el atributo existe.
     * @param existe
     */
    public void setExiste(int existe) {
        this.existe = existe;
    }

    /**
     * Metodo para obtener el estatus del usuario.
     * @return estatus
     */
    public int getEstatus() {
        return estatus;
    }

    /**
     * <p>
     * Metodo para actualizar el estatus del usuario.
     * </p>
     *
     * @param estatus
     */
    public void setEstatus(int estatus) {
        this.estatus = estatus;
    }

    public String getUsuario() {
        return usuario;
    }

    public void setUsuario(String usuario) {
        this.usuario = usuario;
    }

    public String getContraeña() {
        return contraeña;
    }

    public void setContraeña(String contraeña) {
        this.contraeña = contraeña;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getCorreo() {
        return correo;
    }

    public void setCorreo(String correo) {
        this.correo = correo;
    }

    public String getEstadoActual() {
        return estadoActual;
    }

    public void setEstadoActual(String estadoActual) {
        this.estadoActual = estadoActual;
    }

    public String getUniversidad() {
        return universidad;
    }

    public void setUniversidad(String universidad) {
        this.universidad = universidad;
    }

    public String getPais() {
        return pais;
    }

    public void setPais(String pais) {
        this.pais = pais;
    }

    public boolean isInsertConfigOK() {
        return insertConfigOK;
    }

    public void setInsertConfigOK(boolean insertConfigOK) {
        this.insertConfigOK = insertConfigOK;
    }

    public String getTokenFireBase() {
        return tokenFireBase;
    }

    public void setTokenFireBase(String tokenFireBase) {
        this.tokenFireBase = tokenFireBase;
    }

    public boolean isUsuarioAutentificado() {
        return usuarioAutentificado;
    }

    public void setUsuarioAutentificado(boolean usuarioAutentificado) {
        this.usuarioAutentificado = usuarioAutentificado;
    }

    private int bloquePorActivacion;

    private String accion;

    private int existe;

    private int estatus;

    /**
     * Realm rejects a second row with the same value here, and copyToRealmOrUpdate overwrites the
     * existing row instead. Realm does not allow changing this value once the object is stored, so
     * set it before saving.
     */
    @PrimaryKey
    private String usuario;

    /**
     * Realm derives the column name from this field, including the ñ; renaming it changes the
     * schema and needs a migration.
     */
    private String contraeña;

    private String nombre;

    private String correo;

    private String estadoActual;

    private String universidad;

    private String pais;

    private boolean insertConfigOK;

    /**
     * Starts as an empty string, not null, on objects built in code. Rows read from Realm carry
     * whatever was stored.
     */
    private String tokenFireBase = "";

    private boolean usuarioAutentificado;

    /**
     * Realm needs this public no-argument constructor to create managed instances.
     */
    public Usuario() {
    }

    /**
     * Fills only the key, name and mail. The int fields stay 0, the booleans false, and the other
     * text fields null except tokenFireBase.
     */
    public Usuario(String usuario, String nombre, String correo) {
        this.usuario = usuario;
        this.nombre = nombre;
        this.correo = correo;
    }
}
