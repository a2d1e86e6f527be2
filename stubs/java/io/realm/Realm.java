/* Stand-in for the Realm database's Realm: handles on realm files, transactions and realm listeners. */
package io.realm;

import android.content.Context;

import java.io.File;
import java.io.FileNotFoundException;

public class Realm extends ag {

    private static RealmConfiguration defaultConfiguration;

    Realm(RealmConfiguration config) {
        super(config);
    }

    /** Files are kept in the files directory of the context given last; a second call keeps the default configuration. */
    public static synchronized void init(Context context) {
        Context app = context.getApplicationContext();
        Store.context = app != null ? app : context;
        if (defaultConfiguration == null) {
            defaultConfiguration = new RealmConfiguration.Builder().a();
        }
    }

    public static Realm getDefaultInstance() {
        if (defaultConfiguration == null) {
            throw new IllegalStateException("Call Realm.init(Context) before using Realm");
        }
        return getInstance(defaultConfiguration);
    }

    /** getDefaultInstance. */
    public static Realm m() {
        return getDefaultInstance();
    }

    public static Realm getInstance(RealmConfiguration config) {
        return new Realm(config);
    }

    /** getInstance(config). */
    public static Realm b(RealmConfiguration config) {
        return getInstance(config);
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

    /** deleteRealm. */
    public static boolean d(RealmConfiguration config) {
        return Store.deleteFile(config);
    }

    /** setDefaultConfiguration. */
    public static synchronized void c(RealmConfiguration config) {
        defaultConfiguration = config;
    }

    public <E extends ap> RealmQuery<E> where(Class<E> type) {
        return b(type);
    }

    public boolean isClosed() {
        return j();
    }

    /** executeTransaction: runs at once inside begin/commit; cancels and rethrows when the block throws. */
    public void a(Transaction transaction) {
        b();
        try {
            transaction.execute(this);
            c();
        } catch (Throwable t) {
            if (store.inTransactionHere()) {
                d();
            }
            throw t;
        }
    }

    /** executeTransactionAsync without callbacks. */
    public RealmAsyncTask b(Transaction transaction) {
        return runAsync(transaction, null, null);
    }

    public RealmAsyncTask executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess,
            Transaction.OnError onError) {
        return runAsync(transaction, onSuccess, onError);
    }

    public void addChangeListener(RealmChangeListener<Realm> listener) {
        store.addListener(this, listener);
    }

    public void removeChangeListener(RealmChangeListener<Realm> listener) {
        store.removeListener(this, listener);
    }

    /** addChangeListener. */
    public void c(RealmChangeListener<Realm> listener) {
        addChangeListener(listener);
    }

    /** removeChangeListener. */
    public void d(RealmChangeListener<Realm> listener) {
        removeChangeListener(listener);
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
