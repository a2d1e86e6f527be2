/* Stand-in for the Realm database's Realm (obfuscated ag): a handle on one realm file; Realm extends it. */
package io.realm;

import android.os.Handler;

import io.realm.exceptions.RealmException;

public class ag {

    final RealmConfiguration config;
    final Store store;
    private boolean closed;

    ag(RealmConfiguration config) {
        this.config = config;
        this.store = Store.open(config);
    }

    /** getInstance(config). */
    public static ag b(RealmConfiguration config) {
        return Realm.b(config);
    }

    /** getDefaultInstance. */
    public static ag m() {
        return Realm.m();
    }

    /** where. */
    public <E extends ap> RealmQuery<E> b(Class<E> type) {
        return new RealmQuery<>(store, store.table(type).name, type, false, null);
    }

    /** createObject(class, primaryKey). */
    @SuppressWarnings("unchecked")
    public <E extends ap> E a(Class<E> type, Object primaryKey) {
        return (E) store.create(store.table(type), true, primaryKey);
    }

    /** createObject(class). */
    @SuppressWarnings("unchecked")
    public <E extends ap> E a(Class<E> type) {
        return (E) store.create(store.table(type), false, null);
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

    /** Closes this handle; objects it found stay usable, its realm listeners are dropped. */
    public void close() {
        if (!closed) {
            closed = true;
            store.removeListeners(this);
            store.close();
        }
    }

    /** isClosed. */
    public boolean j() {
        return closed;
    }

    /** executeTransactionAsync(transaction, onSuccess, onError). */
    public ah a(final a_2 transaction, final a_2.b onSuccess, final a_2.a_3 onError) {
        return runAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                transaction.a(realm);
            }
        }, onSuccess == null ? null : new Realm.Transaction.OnSuccess() {
            @Override
            public void onSuccess() {
                onSuccess.a();
            }
        }, onError == null ? null : new Realm.Transaction.OnError() {
            @Override
            public void onError(Throwable error) {
                onError.a(error);
            }
        });
    }

    /**
     * Runs the transaction on a later turn of the calling thread's looper, on a handle of its own
     * (so the callbacks come even when this handle was closed meanwhile), then calls onSuccess or,
     * after a rollback, onError. A cancelled task does nothing.
     */
    final AsyncTransaction runAsync(final Realm.Transaction transaction,
            final Realm.Transaction.OnSuccess onSuccess, final Realm.Transaction.OnError onError) {
        final RealmConfiguration cfg = config;
        final AsyncTransaction task = new AsyncTransaction();
        task.work = new Runnable() {
            @Override
            public void run() {
                if (task.cancelled) {
                    return;
                }
                Throwable failure = null;
                Realm realm = Realm.b(cfg);
                try {
                    realm.b();
                    transaction.execute(realm);
                    realm.c();
                } catch (Throwable t) {
                    failure = t;
                    if (realm.store.inTransactionHere()) {
                        realm.d();
                    }
                } finally {
                    realm.close();
                }
                if (failure == null) {
                    if (onSuccess != null) {
                        onSuccess.onSuccess();
                    }
                } else if (onError != null) {
                    onError.onError(failure);
                } else {
                    throw new RealmException("Async transaction failed", failure);
                }
            }
        };
        task.handler.post(task.work);
        return task;
    }

    static final class AsyncTransaction implements ah, RealmAsyncTask {
        final Handler handler = new Handler(Store.looper());
        Runnable work;
        volatile boolean cancelled;

        @Override
        public void a() {
            cancel();
        }

        @Override
        public boolean b() {
            return isCancelled();
        }

        @Override
        public void cancel() {
            cancelled = true;
            handler.removeCallbacks(work);
        }

        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

    /** Realm.Transaction. */
    public interface a_2 {
        void a(ag realm);

        /** Realm.Transaction.OnSuccess. */
        interface b {
            void a();
        }

        /** Realm.Transaction.OnError. */
        interface a_3 {
            void a(Throwable t);
        }
    }
}
