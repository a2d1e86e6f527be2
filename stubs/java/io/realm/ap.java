/* Stand-in for the Realm database's RealmModel (obfuscated ap): the marker every stored model class carries. */
package io.realm;

public interface ap {
}
