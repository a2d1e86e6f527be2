/* Stand-in for the Realm database's RealmChangeListener: called on the adding thread's looper after a change. */
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
