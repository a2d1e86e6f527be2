/* Stand-in for the Realm database's RealmMigration: upgrades a realm file from an older schema version. */
package io.realm;

public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
