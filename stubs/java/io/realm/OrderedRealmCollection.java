/* Stand-in for the Realm database's OrderedRealmCollection: an indexed realm collection. */
package io.realm;

import java.util.List;

public interface OrderedRealmCollection<E> extends List<E>, RealmCollection<E> {
}
