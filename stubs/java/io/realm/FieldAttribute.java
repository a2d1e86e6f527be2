/* Stand-in for the Realm database's FieldAttribute: attributes given to RealmObjectSchema.addField. */
package io.realm;

public enum FieldAttribute {
    INDEXED
}
