/* Stand-in for the Realm database's OrderedRealmCollectionImpl (obfuscated ae): indexed access for RealmResults. */
package io.realm;

import java.util.AbstractList;

public abstract class ae<E> extends AbstractList<E> implements OrderedRealmCollection<E> {

    /** get(index). */
    public E a(int index) {
        return get(index);
    }
}
