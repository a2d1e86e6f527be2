/* Stand-in for the Realm database's Realm: a handle on one realm file, with transactions and realm listeners. */
package io.realm;

import android.content.Context;
import android.os.Handler;

import io.realm.exceptions.RealmException;

import java.io.File;
import java.io.FileNotFoundException;

public class Realm {

    private static RealmConfiguration defaultConfiguration;

    final RealmConfiguration config;
    final Store store;
    private boolean closed;

    Realm(RealmConfiguration config) {
        this.config = config;
        this.store = Store.open(config);
    }

    /** Files are kept in the files directory of the context given last; a second call keeps the default configuration. */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        Store.context = app != null ? app : context;
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().build();
        }
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init(Context) before using Realm");
        }
        return getInstance(defaultConfiguration);
    }

    public static Realm getInstance(RealmConfiguration config) {
        return new Realm(config);
    }

    /** Runs the migration on the existing file inside one write transaction and stores the configured version. */
    public static void migrateRealm(RealmConfiguration config, RealmMigration migration) throws FileNotFoundException {
        File file = Store.fileOf(config);
        if (!file.exists()) {
            throw new FileNotFoundException("Cannot migrate a Realm file which doesn't exist: " + file.getPath());
        }
        Store store = Store.open(config);
        try {
            store.migrate(migration, config.schemaVersion);
        } finally {
            store.close();
        }
    }

    public static boolean deleteRealm(RealmConfiguration config) {
        return Store.deleteFile(config);
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration config) {
        defaultConfiguration = config;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> type) {
        return new RealmQuery<>(store, store.table(type).name, type, false, null);
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E createObject(Class<E> type, Object primaryKey) {
        return (E) store.create(store.table(type), true, primaryKey);
    }

    /** createObject for a class without a primary key. */
    @SuppressWarnings("unchecked")
    public <E extends RealmModel> E createObject(Class<E> type) {
        return (E) store.create(store.table(type), false, null);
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

    /** Closes this handle; objects it found stay usable, its realm listeners are dropped. */
    public void close() {
        if (!closed) {
            closed = true;
            store.removeListeners(this);
            store.close();
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** executeTransaction: runs at once inside begin/commit; cancels and rethrows when the block throws. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
            commitTransaction();
        } catch (Throwable t) {
            if (store.inTransactionHere()) {
                cancelTransaction();
            }
            throw t;
        }
    }

    /** executeTransactionAsync without callbacks. */
    public RealmAsyncTask executeTransactionAsync(Transaction transaction) {
        return runAsync(transaction, null, null);
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess,
            Transaction.OnError onError) {
        return runAsync(transaction, onSuccess, onError);
    }

    /**
     * Runs the transaction on a later turn of the calling thread's looper, on a handle of its own
     * (so the callbacks come even when this handle was closed meanwhile), then calls onSuccess or,
     * after a rollback, onError. A cancelled task does nothing.
     */
    private AsyncTransaction runAsync(final Realm.Transaction transaction,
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
                Realm realm = getInstance(cfg);
                try {
                    realm.beginTransaction();
                    transaction.execute(realm);
                    realm.commitTransaction();
                } catch (Throwable t) {
                    failure = t;
                    if (realm.store.inTransactionHere()) {
                        realm.cancelTransaction();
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

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        store.addListener(this, listener);
    }

    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        store.removeListener(this, listener);
    }

    static final class AsyncTransaction implements RealmAsyncTask {
        final Handler handler = new Handler(Store.looper());
        Runnable work;
        volatile boolean cancelled;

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

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }

        interface OnError {
            void onError(Throwable error);
        }
    }
}
