/* Stand-in for the Realm database's DynamicRealmObject: a stored object read and written by field name. */
package io.realm;

/**
 * Either a view of a stored model object (its fields by reflection, the rest from its extra
 * fields) or, for a stored class with no Java class, the stored object itself.
 */
public class DynamicRealmObject extends RealmObject {

    final RealmObject target;

    DynamicRealmObject() {
        target = this;
    }

    DynamicRealmObject(RealmObject target) {
        this.target = target;
    }

    public void set(String field, Object value) {
        Store.set(target, field, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String field) {
        return (T) Store.view(Store.get(target, field));
    }

    public int getInt(String field) {
        return ((Number) Store.get(target, field)).intValue();
    }

    public String getString(String field) {
        return (String) Store.get(target, field);
    }

    /** getObject: the linked object, or null. */
    public DynamicRealmObject getObject(String field) {
        return (DynamicRealmObject) Store.view(Store.get(target, field));
    }

    public RealmList<DynamicRealmObject> getList(String field) {
        Object list = Store.get(target, field);
        if (list == null) {
            RealmList<DynamicRealmObject> made = new RealmList<>();
            made.store = target.store;
            Store.set(target, field, made);
            list = made;
        }
        return ((RealmList<?>) list).dynamicView();
    }
}
