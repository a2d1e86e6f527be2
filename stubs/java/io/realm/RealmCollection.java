/* Stand-in for the Realm database's RealmCollection. */
package io.realm;

import java.util.Collection;

public interface RealmCollection<E> extends Collection<E> {
    /** isLoaded: false while an async query has not delivered yet. */
    boolean isLoaded();
}
