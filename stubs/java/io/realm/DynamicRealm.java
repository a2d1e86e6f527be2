/* Stand-in for the Realm database's DynamicRealm: a realm file reached by class and field names. */
package io.realm;

public class DynamicRealm {

    final Store store;
    private boolean closed;

    DynamicRealm(Store store) {
        this.store = store;
    }

    /** getInstance: runs no migration of its own. */
    public static DynamicRealm getInstance(RealmConfiguration config) {
        return new DynamicRealm(Store.open(config));
    }

    public RealmSchema getSchema() {
        return new RealmSchema(store);
    }

    public RealmQuery<DynamicRealmObject> where(String className) {
        return new RealmQuery<>(store, className, null, true, null);
    }

    public DynamicRealmObject createObject(String className, Object primaryKey) {
        return (DynamicRealmObject) Store.view(store.create(store.table(className), true, primaryKey));
    }

    /** createObject for a class without a primary key. */
    public DynamicRealmObject createObject(String className) {
        return (DynamicRealmObject) Store.view(store.create(store.table(className), false, null));
    }

    public void beginTransaction() {
        store.begin();
    }

    public void commitTransaction() {
        store.commit();
    }

    public void cancelTransaction() {
        store.cancel();
    }

    public void close() {
        if (!closed) {
            closed = true;
            store.close();
        }
    }
}
