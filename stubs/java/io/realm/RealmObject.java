/* Stand-in for the Realm database's RealmObject: the base of every stored model class (state the store keeps per object). */
package io.realm;

import java.util.Map;

public abstract class RealmObject implements RealmModel {

    // Managed state, kept by Store. Model fields are read and written by reflection; these are not.
    Store store;
    Store.Table table;
    long id;
    Map<String, Object> extras;
    boolean deleted;
    // A findFirstAsync placeholder shows the object it found (bound) once loaded.
    boolean placeholder;
    boolean loaded;
    RealmObject bound;
    DynamicRealmObject view;

    /** isValid: false once deleted, and for an async placeholder until it found its object. */
    public final boolean isValid() {
        RealmObject o = this instanceof DynamicRealmObject ? ((DynamicRealmObject) this).target : this;
        if (o.placeholder) {
            return o.loaded && o.bound != null && !o.bound.deleted;
        }
        return !o.deleted;
    }

    /** deleteFromRealm: the object leaves its class, links to it become null and lists drop it. */
    public final void deleteFromRealm() {
        RealmObject o = (RealmObject) Store.real(this);
        o.store.delete(o);
    }

    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        store.addListener(this, listener);
    }

    public final <E extends RealmModel> void removeChangeListener(RealmChangeListener<E> listener) {
        store.removeListener(this, listener);
    }
}
