// Stand-in for the interface that Realm's annotation processor generates for models.PurchaseSuscripcion:
// the realmGet$/realmSet$ accessors that PurchaseSuscripcion.java overrides (one pair per field).
package io.realm;

public interface com_valrarel_appmemodi_models_PurchaseSuscripcionRealmProxyInterface {
    int realmGet$clEstatusPurchase();
    String realmGet$clTokenPurchase();
    boolean realmGet$compraConfirmada();
    String realmGet$idOrden();
    int realmGet$idPaquete();
    String realmGet$idSuscripcion();
    long realmGet$time();
    void realmSet$clEstatusPurchase(int clEstatusPurchase);
    void realmSet$clTokenPurchase(String clTokenPurchase);
    void realmSet$compraConfirmada(boolean compraConfirmada);
    void realmSet$idOrden(String idOrden);
    void realmSet$idPaquete(int idPaquete);
    void realmSet$idSuscripcion(String idSuscripcion);
    void realmSet$time(long time);
}
