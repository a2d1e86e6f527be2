/* Stand-in for the Realm database's RealmList: a model's list of linked objects (new RealmList<>() for an empty one). */
package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;

public class RealmList<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    // The linked objects themselves; a dynamic view shares them and shows each as a DynamicRealmObject.
    ArrayList<Object> items = new ArrayList<>();
    boolean dynamic;
    Store store;

    public RealmList() {
    }

    RealmList<DynamicRealmObject> dynamicView() {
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
    public boolean isLoaded() {
        return true;
    }

    /** where: a query over the list's elements, in list order. */
    public RealmQuery<E> where() {
        return new RealmQuery<>(store, null, null, dynamic, this);
    }
}
