// Stand-in for Realm Java's io.realm.internal.RealmObjectProxy, the interface of the generated
// managed proxies. The in-memory Realm of this folder makes no proxies, so no object implements it;
// the models only call it after an instanceof check.
package io.realm.internal;

public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
