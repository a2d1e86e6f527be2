/* Stand-in for the Realm database's Sort: the sort order of findAllSorted. */
package io.realm;

public enum Sort {
    ASCENDING
}
