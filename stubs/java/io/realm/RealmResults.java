/* Stand-in for the Realm database's RealmResults: the live matches of a query. */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Live: read after a commit (or at any time inside a write transaction on its file) it runs its
 * query again. Iterators walk a copy taken when they are made.
 */
public class RealmResults<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    final RealmQuery<E> query;
    volatile boolean loaded;
    private List<E> rows;
    private long seenVersion;

    RealmResults(RealmQuery<E> query, boolean loaded) {
        this.query = query;
        this.loaded = loaded;
    }

    private List<E> rows() {
        if (!loaded) {
            return Collections.emptyList();
        }
        Store store = query.store;
        if (rows == null || store == null || store.version != seenVersion || store.inTransaction()) {
            long version = store == null ? 0 : store.version;
            rows = query.evaluate();
            seenVersion = version;
        }
        return rows;
    }

    @Override
    public E get(int index) {
        return rows().get(index);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(rows()).iterator();
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        query.store.addListener(this, listener);
    }

    public void removeChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        query.store.removeListener(this, listener);
    }

    public boolean deleteAllFromRealm() {
        List<E> all = new ArrayList<>(rows());
        for (E e : all) {
            ((RealmObject) Store.real(e)).deleteFromRealm();
        }
        return !all.isEmpty();
    }

    /** where: a query limited to these results. */
    public RealmQuery<E> where() {
        return new RealmQuery<>(query.store, query.table, query.type, query.dynamic, this);
    }
}
