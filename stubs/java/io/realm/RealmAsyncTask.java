/* Stand-in for the Realm database's RealmAsyncTask: a pending async transaction. */
package io.realm;

public interface RealmAsyncTask {
    void cancel();

    boolean isCancelled();
}
