// Stand-in for Realm Java's io.realm.RealmConfiguration: the in-memory Realm of this folder has no
// file and no schema version, so the configuration carries nothing; it exists for the app's calls.
package io.realm;

public final class RealmConfiguration {

    private RealmConfiguration() {
    }

    public static final class Builder {

        public Builder() {
        }

        /** Nothing to migrate in memory; kept for the call. */
        public Builder deleteRealmIfMigrationNeeded() {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
