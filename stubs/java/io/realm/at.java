/* Stand-in for the Realm database's RealmCollection (obfuscated at). */
package io.realm;

import java.util.Collection;

public interface at<E> extends Collection<E> {
    /** isLoaded: false while an async query has not delivered yet. */
    boolean c();
}
