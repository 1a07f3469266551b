// Stand-in for Realm Java's io.realm.RealmQuery: only the two calls the app makes on
// realm.where(Class): findAll() and count().
package io.realm;

public final class RealmQuery<E extends RealmObject> {

    private final Realm realm;
    private final Class<E> clazz;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
    }

    /** Live results: every access reads the rows of the class as they are at that moment. */
    public RealmResults<E> findAll() {
        return new RealmResults<>(realm, clazz, null);
    }

    /** Number of stored rows of the class right now. */
    public long count() {
        return realm.rows(clazz).size();
    }
}
