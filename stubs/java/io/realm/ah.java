/* Stand-in for the Realm database's RealmAsyncTask (obfuscated ah): a pending async transaction. */
package io.realm;

public interface ah {
    /** cancel. */
    void a();

    /** isCancelled. */
    boolean b();
}
