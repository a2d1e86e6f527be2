/* Stand-in for the Realm database's DynamicRealm: a realm file reached by class and field names. */
package io.realm;

public class DynamicRealm {

    final Store store;
    private boolean closed;

    DynamicRealm(Store store) {
        this.store = store;
    }

    /** getInstance: runs no migration of its own. */
    public static DynamicRealm b(RealmConfiguration config) {
        return new DynamicRealm(Store.open(config));
    }

    /** getSchema. */
    public RealmSchema k() {
        return new RealmSchema(store);
    }

    /** where(className). */
    public RealmQuery<DynamicRealmObject> b(String className) {
        return new RealmQuery<>(store, className, null, true, null);
    }

    public DynamicRealmObject createObject(String className, Object primaryKey) {
        return (DynamicRealmObject) Store.view(store.create(store.table(className), true, primaryKey));
    }

    /** createObject(className), for a class without a primary key. */
    public DynamicRealmObject a(String className) {
        return (DynamicRealmObject) Store.view(store.create(store.table(className), false, null));
    }

    /** beginTransaction. */
    public void b() {
        store.begin();
    }

    /** commitTransaction. */
    public void c() {
        store.commit();
    }

    /** cancelTransaction. */
    public void d() {
        store.cancel();
    }

    public void close() {
        if (!closed) {
            closed = true;
            store.close();
        }
    }
}
