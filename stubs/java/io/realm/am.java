/* Stand-in for the Realm database's RealmList (obfuscated am): a model's list of linked objects. */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;

public class am<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    // The linked objects themselves; a dynamic view shares them and shows each as a DynamicRealmObject.
    ArrayList<Object> items = new ArrayList<>();
    boolean dynamic;
    Store store;

    am<DynamicRealmObject> dynamicView() {
        RealmList<DynamicRealmObject> v = new RealmList<>();
        v.items = items;
        v.dynamic = true;
        v.store = store;
        return v;
    }

    @Override
    @SuppressWarnings("unchecked")
    public E get(int index) {
        Object o = items.get(index);
        return (E) (dynamic ? Store.view(o) : o);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int index, E element) {
        items.add(index, Store.real(element));
        modCount++;
    }

    @Override
    public E remove(int index) {
        E old = get(index);
        items.remove(index);
        modCount++;
        return old;
    }

    /** isLoaded: a list is always loaded. */
    @Override
    public boolean c() {
        return true;
    }

    /** where: a query over the list's elements, in list order. */
    public RealmQuery<E> a() {
        return new RealmQuery<>(store, null, null, dynamic, this);
    }

    /** get(index). */
    public E b(int index) {
        return get(index);
    }

    /** remove(index). */
    public E c(int index) {
        return remove(index);
    }

    /** add(element). */
    public boolean a(E element) {
        return add(element);
    }
}
