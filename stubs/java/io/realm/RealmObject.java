// Stand-in for Realm Java's io.realm.RealmObject: the base class of the app's models. An object is
// "stored" when it is one of the objects the in-memory Realm (Realm.java) holds, that is, one
// returned by copyToRealm* or by a query.
package io.realm;

public abstract class RealmObject {

    /**
     * Removes this stored object (by identity) from the Realm. Must run inside a write transaction;
     * throws IllegalArgumentException when the object is not stored (never copied in, or already
     * deleted).
     */
    public final void deleteFromRealm() {
        Realm.getDefaultInstance().deleteObject(this);
    }
}
