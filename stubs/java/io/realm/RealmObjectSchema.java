/* Stand-in for the Realm database's RealmObjectSchema: field changes applied to every object of one class. */
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmObjectSchema {

    private final Store store;
    private final Store.Table table;

    RealmObjectSchema(Store store, Store.Table table) {
        this.store = store;
        this.table = table;
    }

    private List<RealmObject> rows() {
        synchronized (store) {
            return new ArrayList<>(table.rows);
        }
    }

    /** addField: every object gets the field with the type's default unless its Java class has it. */
    public RealmObjectSchema addField(String name, Class<?> type, FieldAttribute... attributes) {
        for (RealmObject o : rows()) {
            if (Store.field(o, name) == null && (o.extras == null || !o.extras.containsKey(name))) {
                Store.set(o, name, Store.coerce(null, type));
            }
        }
        return this;
    }

    public RealmObjectSchema removeField(String name) {
        for (RealmObject o : rows()) {
            Store.unset(o, name);
        }
        if (name.equals(table.pk)) {
            table.pk = null;
        }
        return this;
    }

    public RealmObjectSchema renameField(String from, String to) {
        for (RealmObject o : rows()) {
            Object value = Store.get(o, from);
            Store.unset(o, from);
            Store.set(o, to, value);
        }
        if (from.equals(table.pk)) {
            table.pk = to;
        }
        return this;
    }

    /** transform: applies the function to every object of the class. */
    public RealmObjectSchema transform(Function function) {
        for (RealmObject o : rows()) {
            function.apply((DynamicRealmObject) Store.view(o));
        }
        return this;
    }

    public RealmObjectSchema removePrimaryKey() {
        table.pk = null;
        return this;
    }

    public RealmObjectSchema addPrimaryKey(String name) {
        table.pk = name;
        return this;
    }

    public interface Function {
        void apply(DynamicRealmObject obj);
    }
}
