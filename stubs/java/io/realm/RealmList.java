/* Stand-in for the Realm database's RealmList: the list type of model list fields (new RealmList<>() for an empty one). */
package io.realm;

public class RealmList<E> extends am<E> {

    public RealmList() {
    }
}
