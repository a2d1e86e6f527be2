/* Stand-in for the Realm database's Case: case handling of string predicates. */
package io.realm;

public enum Case {
    INSENSITIVE
}
