/*
 * Realm migration that leaves every schema and record untouched, whatever the versions.
 */
package com.selneria.dev.sgbusright.data;

import io.realm.DynamicRealm;
import io.realm.RealmMigration;

class NoOpMigration implements RealmMigration {
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
    }
}
