/* Stand-in for the Realm database's RealmModel: the marker every stored model class carries. */
package io.realm;

public interface RealmModel {
}
