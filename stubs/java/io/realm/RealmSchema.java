/* Stand-in for the Realm database's RealmSchema: the classes of a realm file, seen from a migration. */
package io.realm;

public class RealmSchema {

    private final Store store;

    RealmSchema(Store store) {
        this.store = store;
    }

    /** get(className): null when the file has no such class. */
    public RealmObjectSchema get(String className) {
        synchronized (store) {
            Store.Table t = store.tables.get(className);
            return t == null ? null : new RealmObjectSchema(store, t);
        }
    }

    /** remove(className): the class and its objects go. */
    public void remove(String className) {
        store.removeTable(className);
    }
}
