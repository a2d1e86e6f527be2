/* Stand-in for the Realm database's storage core: one object store per realm file in the process, kept as JSON. */
package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonWriter;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.RealmClass;
import io.realm.exceptions.RealmException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The objects of one realm file. Every handle (Realm, DynamicRealm) on the file shares it, so a
 * query hands out the stored instances themselves. Writes happen between begin and commit; commit
 * writes the whole file and then posts the change listeners to the loopers of the threads that
 * added them.
 */
final class Store {

    private static final Map<String, Store> STORES = new HashMap<>();
    static Context context;

    final File file;
    final Map<String, Class<?>> javaClasses = new HashMap<>();
    final LinkedHashMap<String, Table> tables = new LinkedHashMap<>();
    long schemaVersion;
    volatile long version;
    private final long configVersion;
    private boolean loaded;
    private int openCount;
    private final ReentrantLock writeLock = new ReentrantLock();
    private Snapshot snapshot;
    private final CopyOnWriteArrayList<Reg> regs = new CopyOnWriteArrayList<>();
    private final List<WeakReference<RealmObject>> placeholders = new ArrayList<>();

    private Store(File file, long configVersion) {
        this.file = file;
        this.configVersion = configVersion;
    }

    // ---------------------------------------------------------------- opening and closing

    static File fileOf(RealmConfiguration config) {
        return new File(context.getFilesDir(), config.name).getAbsoluteFile();
    }

    /** Opens (and on the first open reads) the store of the configuration's file. */
    static Store open(RealmConfiguration config) {
        File f = fileOf(config);
        Store s;
        synchronized (STORES) {
            s = STORES.get(f.getPath());
            if (s == null) {
                s = new Store(f, config.schemaVersion);
                STORES.put(f.getPath(), s);
            }
        }
        boolean migrate;
        synchronized (s) {
            for (Class<?> c : config.classes) {
                s.javaClasses.put(Meta.of(c).name, c);
            }
            s.ensureLoaded();
            if (s.openCount == 0 && config.compactCallback != null) {
                long size = f.length();
                // Both arguments are the file's length here, unlike Realm, which passes the total
                // and the used bytes, so a callback that compares them sees the file as fully
                // used; compacting here only rewrites the whole file.
                if (config.compactCallback.shouldCompact(size, size)) {
                    try {
                        s.write();
                    } catch (IOException e) {
                        throw new RealmException("Could not compact " + f, e);
                    }
                }
            }
            s.openCount++;
            // Only a file with an older schema version starts a migration; a file whose version is
            // above the configuration's opens without error, unlike Realm, which throws
            // IllegalArgumentException then.
            migrate = config.migration != null && s.schemaVersion < config.schemaVersion;
        }
        if (migrate) {
            s.migrate(config.migration, config.schemaVersion);
        }
        return s;
    }

    synchronized void close() {
        if (openCount > 0) {
            openCount--;
        }
    }

    /** deleteRealm: removes the file; the store forgets its objects and reads the file anew when used. */
    static boolean deleteFile(RealmConfiguration config) {
        // The file is removed even while handles on it are open, because openCount is not checked,
        // unlike Realm, which throws IllegalStateException for a file that is still open.
        File f = fileOf(config);
        Store s;
        synchronized (STORES) {
            s = STORES.get(f.getPath());
        }
        if (s != null) {
            synchronized (s) {
                for (Table t : s.tables.values()) {
                    for (RealmObject o : t.rows) {
                        o.deleted = true;
                    }
                }
                s.tables.clear();
                s.loaded = false;
                s.version++;
            }
        }
        return !f.exists() || f.delete();
    }

    synchronized void ensureLoaded() {
        if (loaded) {
            return;
        }
        loaded = true;
        tables.clear();
        for (Map.Entry<String, Class<?>> e : javaClasses.entrySet()) {
            table(e.getKey());
        }
        try {
            if (file.exists()) {
                read();
            } else {
                schemaVersion = configVersion;
                write();
            }
        } catch (IOException | RuntimeException e) {
            loaded = false;
            throw new RealmException("Could not open " + file, e);
        }
    }

    /** Runs a migration inside one write transaction and records the new schema version. */
    void migrate(RealmMigration migration, long newVersion) {
        begin();
        boolean done = false;
        try {
            migration.migrate(new DynamicRealm(this), schemaVersion, newVersion);
            synchronized (this) {
                schemaVersion = newVersion;
            }
            commit();
            done = true;
        } finally {
            if (!done && inTransactionHere()) {
                cancel();
            }
        }
    }

    // ---------------------------------------------------------------- tables and objects

    /** The table of a stored class name, made on first use (typed when a Java class is known). */
    synchronized Table table(String name) {
        Table t = tables.get(name);
        if (t == null) {
            t = new Table(name, javaClasses.get(name));
            tables.put(name, t);
        }
        return t;
    }

    synchronized Table table(Class<?> type) {
        String name = Meta.of(type).name;
        javaClasses.put(name, type);
        ensureLoaded();
        Table t = tables.get(name);
        if (t != null && t.type == null && t.rows.isEmpty()) {
            tables.put(name, new Table(name, type));
        }
        return table(name);
    }

    synchronized List<RealmObject> rows(String name) {
        ensureLoaded();
        Table t = tables.get(name);
        return t == null ? Collections.<RealmObject>emptyList() : new ArrayList<>(t.rows);
    }

    /** createObject: a new object of the table's class, keyed when withKey holds. */
    synchronized RealmObject create(Table t, boolean withKey, Object key) {
        // No write transaction is required here, unlike Realm, which throws IllegalStateException
        // outside one; a create without a key on a class that has a primary key also succeeds
        // here, where Realm throws.
        ensureLoaded();
        if (withKey) {
            if (t.pk == null) {
                throw new IllegalArgumentException("'" + t.name + "' has no primary key defined");
            }
            for (RealmObject o : t.rows) {
                if (same(get(o, t.pk), key, true)) {
                    throw new RealmException("Primary key value already exists: " + key);
                }
            }
        }
        RealmObject o = t.type == null ? new DynamicRealmObject() : (RealmObject) newInstance(t.type);
        attach(o, t, t.nextId++);
        if (withKey) {
            set(o, t.pk, key);
        }
        initLists(o);
        version++;
        return o;
    }

    private void attach(RealmObject o, Table t, long id) {
        o.store = this;
        o.table = t;
        o.id = id;
        t.rows.add(o);
    }

    /** Managed objects always have their list fields. */
    private void initLists(RealmObject o) {
        if (o instanceof DynamicRealmObject) {
            return;
        }
        for (Field f : Meta.of(o.getClass()).lists) {
            RealmList<?> list = (RealmList<?>) fget(f, o);
            if (list == null) {
                list = new RealmList<>();
                fset(f, o, list);
            }
            list.store = this;
        }
    }

    /** deleteFromRealm. */
    synchronized void delete(RealmObject o) {
        // Deleting works outside a write transaction here, unlike Realm, which throws
        // IllegalStateException.
        if (o.deleted || o.table == null) {
            return;
        }
        removeIdentity(o.table.rows, o);
        o.deleted = true;
        version++;
        for (Table t : tables.values()) {
            for (RealmObject r : t.rows) {
                if (!(r instanceof DynamicRealmObject)) {
                    Meta m = Meta.of(r.getClass());
                    for (Field f : m.links) {
                        if (fget(f, r) == o) {
                            fset(f, r, null);
                        }
                    }
                    for (Field f : m.lists) {
                        RealmList<?> list = (RealmList<?>) fget(f, r);
                        if (list != null) {
                            removeIdentity(list.items, o);
                        }
                    }
                }
                if (r.extras != null) {
                    for (Map.Entry<String, Object> e : r.extras.entrySet()) {
                        if (e.getValue() == o) {
                            e.setValue(null);
                        } else if (e.getValue() instanceof RealmList) {
                            removeIdentity(((RealmList<?>) e.getValue()).items, o);
                        }
                    }
                }
            }
        }
    }

    /** RealmSchema.remove: the class and its objects go. */
    synchronized void removeTable(String name) {
        Table t = tables.get(name);
        if (t != null) {
            for (RealmObject o : new ArrayList<>(t.rows)) {
                delete(o);
            }
            tables.remove(name);
        }
    }

    private static void removeIdentity(List<?> list, Object o) {
        for (Iterator<?> it = list.iterator(); it.hasNext(); ) {
            if (it.next() == o) {
                it.remove();
            }
        }
    }

    // ---------------------------------------------------------------- field access

    static Field field(RealmObject o, String name) {
        return o instanceof DynamicRealmObject ? null : Meta.of(o.getClass()).fields.get(name);
    }

    /**
     * A stored value: the object's extra field of that name (a value the Java field could not
     * hold, or a field the Java class lacks), else its Java field.
     */
    static Object get(RealmObject o, String name) {
        if (o.extras != null && o.extras.containsKey(name)) {
            return o.extras.get(name);
        }
        Field f = field(o, name);
        return f == null ? null : fget(f, o);
    }

    static void set(RealmObject o, String name, Object value) {
        value = real(value);
        Field f = field(o, name);
        if (f != null && fits(value, f)) {
            fset(f, o, coerce(value, f.getType()));
            if (o.extras != null) {
                o.extras.remove(name);
            }
        } else {
            if (o.extras == null) {
                o.extras = new LinkedHashMap<>();
            }
            o.extras.put(name, value);
        }
    }

    /** Takes a field's value away: a Java field goes back to its default, an extra field is dropped. */
    static void unset(RealmObject o, String name) {
        Field f = field(o, name);
        if (f != null) {
            fset(f, o, RealmList.class.isAssignableFrom(f.getType()) ? new RealmList<>() : coerce(null, f.getType()));
            if (o.store != null) {
                o.store.initLists(o);
            }
        }
        if (o.extras != null) {
            o.extras.remove(name);
        }
    }

    static Object fget(Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            throw new RealmException("Cannot read " + f, e);
        }
    }

    static void fset(Field f, Object o, Object v) {
        try {
            f.set(o, v);
        } catch (IllegalAccessException e) {
            throw new RealmException("Cannot write " + f, e);
        }
    }

    static Object coerce(Object v, Class<?> t) {
        Class<?> b = box(t);
        if (v == null) {
            if (!t.isPrimitive()) {
                return null;
            }
            return b == Boolean.class ? Boolean.FALSE : coerce(0, b);
        }
        if (b.isInstance(v)) {
            return v;
        }
        if (v instanceof Number) {
            Number n = (Number) v;
            if (b == Integer.class) {
                return n.intValue();
            }
            if (b == Long.class) {
                return n.longValue();
            }
            if (b == Double.class) {
                return n.doubleValue();
            }
            if (b == Float.class) {
                return n.floatValue();
            }
            if (b == Date.class) {
                return new Date(n.longValue());
            }
        }
        throw new IllegalArgumentException("A " + v.getClass().getName() + " cannot be stored as " + t.getName());
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        if (t == int.class) {
            return Integer.class;
        }
        if (t == long.class) {
            return Long.class;
        }
        if (t == double.class) {
            return Double.class;
        }
        if (t == float.class) {
            return Float.class;
        }
        return Boolean.class;
    }

    /** The stored object behind a dynamic view or a loaded async placeholder. */
    static Object real(Object v) {
        if (v instanceof DynamicRealmObject) {
            v = ((DynamicRealmObject) v).target;
        }
        if (v instanceof RealmObject && ((RealmObject) v).bound != null) {
            v = ((RealmObject) v).bound;
        }
        return v;
    }

    /** What the dynamic API shows for a stored value: objects as DynamicRealmObjects, lists of them. */
    static Object view(Object v) {
        if (v instanceof RealmObject && !(v instanceof DynamicRealmObject)) {
            RealmObject o = (RealmObject) v;
            if (o.view == null) {
                o.view = new DynamicRealmObject(o);
            }
            return o.view;
        }
        if (v instanceof RealmList) {
            return ((RealmList<?>) v).dynamicView();
        }
        return v;
    }

    static <T> T newInstance(Class<T> type) {
        try {
            Constructor<T> c = type.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Cannot create " + type.getName(), e);
        }
    }

    // ---------------------------------------------------------------- comparison (queries, sorting)

    static boolean same(Object v, Object a, boolean caseSensitive) {
        if (v == null || a == null) {
            return v == a;
        }
        if (v instanceof String && a instanceof String) {
            return caseSensitive ? v.equals(a) : ((String) v).equalsIgnoreCase((String) a);
        }
        if (v instanceof Number && a instanceof Number || v instanceof Date && a instanceof Date) {
            return compare(v, a) == 0;
        }
        return v.equals(a);
    }

    @SuppressWarnings("unchecked")
    static int compare(Object x, Object y) {
        if (x == null || y == null) {
            return x == null ? (y == null ? 0 : -1) : 1;
        }
        if (x instanceof Number && y instanceof Number) {
            if ((x instanceof Double || x instanceof Float || y instanceof Double || y instanceof Float)) {
                return Double.compare(((Number) x).doubleValue(), ((Number) y).doubleValue());
            }
            return Long.compare(((Number) x).longValue(), ((Number) y).longValue());
        }
        if (x instanceof Date && y instanceof Date) {
            return Long.compare(((Date) x).getTime(), ((Date) y).getTime());
        }
        if (x instanceof Comparable && x.getClass() == y.getClass()) {
            return ((Comparable<Object>) x).compareTo(y);
        }
        return 0;
    }

    // ---------------------------------------------------------------- transactions

    boolean inTransaction() {
        return writeLock.isLocked();
    }

    boolean inTransactionHere() {
        return writeLock.isHeldByCurrentThread();
    }

    /** beginTransaction: one writer at a time per file; a second writer thread waits. */
    void begin() {
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + file);
        }
        writeLock.lock();
        try {
            synchronized (this) {
                ensureLoaded();
                snapshot = new Snapshot(this);
            }
        } catch (RuntimeException e) {
            writeLock.unlock();
            throw e;
        }
    }

    /** commitTransaction: writes the file, then notifies the listeners. */
    void commit() {
        requireTransaction();
        Set<RealmObject> changed;
        synchronized (this) {
            try {
                write();
            } catch (IOException e) {
                throw new RealmException("Could not write " + file, e);
            }
            changed = snapshot.changed(this);
            snapshot = null;
            version++;
            syncPlaceholders();
        }
        writeLock.unlock();
        notifyListeners(changed);
    }

    /** cancelTransaction: the objects go back to how they were at begin. */
    void cancel() {
        requireTransaction();
        synchronized (this) {
            snapshot.restore(this);
            snapshot = null;
            version++;
            syncPlaceholders();
        }
        writeLock.unlock();
    }

    private void requireTransaction() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Not in a write transaction in " + file);
        }
    }

    // ---------------------------------------------------------------- listeners and loopers

    static Looper looper() {
        // A thread without a looper falls back to the main looper, so listeners added on it run on
        // the main thread; Realm instead throws IllegalStateException when a listener is added on
        // such a thread.
        Looper l = Looper.myLooper();
        return l != null ? l : Looper.getMainLooper();
    }

    /** Runs r later on the calling thread's looper. */
    static void post(Runnable r) {
        new Handler(looper()).post(r);
    }

    private static final class Reg {
        final Object owner;
        final RealmChangeListener<Object> listener;
        final Handler handler = new Handler(looper());
        volatile boolean pending;

        Reg(Object owner, RealmChangeListener<Object> listener) {
            this.owner = owner;
            this.listener = listener;
        }
    }

    @SuppressWarnings("unchecked")
    void addListener(Object owner, RealmChangeListener<?> listener) {
        for (Reg r : regs) {
            if (r.owner == owner && r.listener == listener) {
                return;
            }
        }
        regs.add(new Reg(owner, (RealmChangeListener<Object>) listener));
    }

    void removeListener(Object owner, RealmChangeListener<?> listener) {
        for (Reg r : regs) {
            if (r.owner == owner && r.listener == listener) {
                regs.remove(r);
            }
        }
    }

    void removeListeners(Object owner) {
        for (Reg r : regs) {
            if (r.owner == owner) {
                regs.remove(r);
            }
        }
    }

    /** Calls the owner's listeners now (an async query has just loaded). */
    void fire(Object owner) {
        for (Reg r : regs) {
            if (r.owner == owner && regs.contains(r)) {
                r.listener.onChange(owner);
            }
        }
    }

    /**
     * Posts each listener to its own looper. An object's listeners are called only when that
     * object changed (or was deleted); realm and results listeners on every commit.
     */
    private void notifyListeners(Set<RealmObject> changed) {
        for (final Reg r : regs) {
            if (r.owner instanceof RealmObject) {
                Object target = real(r.owner);
                if (!changed.contains(target)) {
                    continue;
                }
            }
            if (r.pending) {
                continue;
            }
            r.pending = true;
            r.handler.post(new Runnable() {
                @Override
                public void run() {
                    r.pending = false;
                    if (regs.contains(r)) {
                        r.listener.onChange(r.owner);
                    }
                }
            });
        }
    }

    /** A loaded async placeholder shows its object: called on load and after every commit. */
    synchronized void bind(RealmObject placeholder, RealmObject found) {
        placeholder.loaded = true;
        placeholder.bound = found;
        if (found != null) {
            placeholders.add(new WeakReference<>(placeholder));
            copyFields(found, placeholder);
        }
    }

    private void syncPlaceholders() {
        for (Iterator<WeakReference<RealmObject>> it = placeholders.iterator(); it.hasNext(); ) {
            RealmObject p = it.next().get();
            if (p == null) {
                it.remove();
            } else if (!p.bound.deleted) {
                copyFields(p.bound, p);
            }
        }
    }

    private static void copyFields(RealmObject from, RealmObject to) {
        for (Field f : Meta.of(from.getClass()).fields.values()) {
            fset(f, to, fget(f, from));
        }
        to.extras = from.extras;
    }

    // ---------------------------------------------------------------- the file

    private void read() throws IOException {
        JsonObject root;
        try (Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            root = new JsonParser().parse(in).getAsJsonObject();
        }
        schemaVersion = root.has("schemaVersion") ? root.get("schemaVersion").getAsLong() : 0L;
        JsonObject classes = root.has("classes") ? root.getAsJsonObject("classes") : new JsonObject();
        Map<String, Map<Long, RealmObject>> ids = new HashMap<>();
        List<RealmObject> made = new ArrayList<>();
        List<JsonObject> sources = new ArrayList<>();
        for (Map.Entry<String, JsonElement> c : classes.entrySet()) {
            Table t = table(c.getKey());
            Map<Long, RealmObject> byId = new HashMap<>();
            ids.put(t.name, byId);
            for (JsonElement e : c.getValue().getAsJsonArray()) {
                JsonObject src = e.getAsJsonObject();
                long id = src.get("@id").getAsLong();
                RealmObject o = t.type == null ? new DynamicRealmObject() : (RealmObject) newInstance(t.type);
                attach(o, t, id);
                t.nextId = Math.max(t.nextId, id + 1);
                byId.put(id, o);
                made.add(o);
                sources.add(src);
            }
        }
        for (int i = 0; i < made.size(); i++) {
            RealmObject o = made.get(i);
            for (Map.Entry<String, JsonElement> e : sources.get(i).entrySet()) {
                if (e.getKey().equals("@id")) {
                    continue;
                }
                Object v = fromJson(e.getValue(), ids);
                Field f = field(o, e.getKey());
                if (f != null && fits(v, f)) {
                    fset(f, o, coerce(v, f.getType()));
                } else {
                    if (o.extras == null) {
                        o.extras = new LinkedHashMap<>();
                    }
                    o.extras.put(e.getKey(), v);
                }
            }
            initLists(o);
        }
    }

    private Object fromJson(JsonElement j, Map<String, Map<Long, RealmObject>> ids) {
        if (j == null || j.isJsonNull()) {
            return null;
        }
        if (j.isJsonArray()) {
            RealmList<Object> list = new RealmList<>();
            list.store = this;
            for (JsonElement e : j.getAsJsonArray()) {
                Object o = fromJson(e, ids);
                if (o != null) {
                    list.items.add(o);
                }
            }
            return list;
        }
        if (j.isJsonObject()) {
            JsonObject ref = j.getAsJsonObject();
            Map<Long, RealmObject> byId = ids.get(ref.get("@ref").getAsString());
            return byId == null ? null : byId.get(ref.get("@id").getAsLong());
        }
        JsonPrimitive p = j.getAsJsonPrimitive();
        if (p.isBoolean()) {
            return p.getAsBoolean();
        }
        if (p.isString()) {
            return p.getAsString();
        }
        String n = p.getAsString();
        if (n.indexOf('.') < 0 && n.indexOf('e') < 0 && n.indexOf('E') < 0) {
            try {
                return Long.parseLong(n);
            } catch (NumberFormatException ignored) {
                // too large for a long: read as a double
            }
        }
        return Double.parseDouble(n);
    }

    /** Whether a value read from the file suits the Java field (otherwise it is kept as an extra field). */
    static boolean fits(Object v, Field f) {
        Class<?> t = f.getType();
        if (v == null) {
            return true;
        }
        if (RealmList.class.isAssignableFrom(t)) {
            if (!(v instanceof RealmList)) {
                return false;
            }
            Class<?> element = Meta.elementType(f);
            for (Object e : ((RealmList<?>) v).items) {
                if (!element.isInstance(e)) {
                    return false;
                }
            }
            return true;
        }
        Class<?> b = box(t);
        if (v instanceof Number) {
            return Number.class.isAssignableFrom(b) || b == Date.class;
        }
        return b.isInstance(v);
    }

    /** Writes every class and object to the file (through a temporary file). */
    synchronized void write() throws IOException {
        // The whole store is rewritten as JSON on every write, unlike Realm, whose file is in its
        // own binary format.
        File parent = file.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        File tmp = new File(file.getPath() + ".tmp");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8")) {
            JsonWriter w = new JsonWriter(out);
            w.setLenient(true);
            w.beginObject().name("schemaVersion").value(schemaVersion).name("classes").beginObject();
            for (Table t : tables.values()) {
                w.name(t.name).beginArray();
                for (RealmObject o : t.rows) {
                    w.beginObject().name("@id").value(o.id);
                    Map<String, Field> fields = Collections.emptyMap();
                    if (!(o instanceof DynamicRealmObject)) {
                        fields = Meta.of(o.getClass()).fields;
                        for (Field f : fields.values()) {
                            w.name(f.getName());
                            boolean extra = o.extras != null && o.extras.containsKey(f.getName());
                            writeValue(w, extra ? o.extras.get(f.getName()) : fget(f, o));
                        }
                    }
                    if (o.extras != null) {
                        for (Map.Entry<String, Object> e : o.extras.entrySet()) {
                            if (!fields.containsKey(e.getKey())) {
                                w.name(e.getKey());
                                writeValue(w, e.getValue());
                            }
                        }
                    }
                    w.endObject();
                }
                w.endArray();
            }
            w.endObject().endObject();
            w.flush();
        }
        if (!tmp.renameTo(file)) {
            file.delete();
            if (!tmp.renameTo(file)) {
                throw new IOException("Cannot replace " + file);
            }
        }
    }

    private static void writeValue(JsonWriter w, Object v) throws IOException {
        v = real(v);
        if (v == null) {
            w.nullValue();
        } else if (v instanceof String) {
            w.value((String) v);
        } else if (v instanceof Boolean) {
            w.value((Boolean) v);
        } else if (v instanceof Date) {
            w.value(((Date) v).getTime());
        } else if (v instanceof Double || v instanceof Float) {
            w.value(((Number) v).doubleValue());
        } else if (v instanceof Number) {
            w.value(((Number) v).longValue());
        } else if (v instanceof RealmList) {
            w.beginArray();
            for (Object e : ((RealmList<?>) v).items) {
                RealmObject o = (RealmObject) real(e);
                if (!o.deleted && o.table != null) {
                    writeValue(w, o);
                }
            }
            w.endArray();
        } else if (v instanceof RealmObject) {
            RealmObject o = (RealmObject) v;
            if (o.deleted || o.table == null) {
                w.nullValue();
            } else {
                w.beginObject().name("@ref").value(o.table.name).name("@id").value(o.id).endObject();
            }
        } else {
            w.value(String.valueOf(v));
        }
    }

    // ---------------------------------------------------------------- tables, classes, snapshots

    static final class Table {
        final String name;
        final Class<?> type;
        final ArrayList<RealmObject> rows = new ArrayList<>();
        long nextId = 1;
        String pk;

        Table(String name, Class<?> type) {
            this.name = name;
            this.type = type;
            this.pk = type == null ? null : Meta.of(type).pk;
        }
    }

    /** What reflection tells about a model class: stored name, stored fields, key, links, lists. */
    static final class Meta {
        private static final Map<Class<?>, Meta> CACHE = new ConcurrentHashMap<>();

        final String name;
        final LinkedHashMap<String, Field> fields = new LinkedHashMap<>();
        final List<Field> links = new ArrayList<>();
        final List<Field> lists = new ArrayList<>();
        String pk;

        private Meta(Class<?> type) {
            RealmClass rc = type.getAnnotation(RealmClass.class);
            name = rc != null && rc.name().length() > 0 ? rc.name() : type.getSimpleName();
            List<Class<?>> chain = new ArrayList<>();
            for (Class<?> k = type; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                chain.add(0, k);
            }
            for (Class<?> k : chain) {
                for (Field f : k.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                            || f.isAnnotationPresent(Ignore.class)) {
                        continue;
                    }
                    f.setAccessible(true);
                    fields.put(f.getName(), f);
                    if (f.isAnnotationPresent(PrimaryKey.class)) {
                        pk = f.getName();
                    }
                    if (RealmList.class.isAssignableFrom(f.getType())) {
                        lists.add(f);
                    } else if (RealmModel.class.isAssignableFrom(f.getType())) {
                        links.add(f);
                    }
                }
            }
        }

        static Meta of(Class<?> type) {
            Meta m = CACHE.get(type);
            if (m == null) {
                m = new Meta(type);
                CACHE.put(type, m);
            }
            return m;
        }

        static Class<?> elementType(Field f) {
            Type g = f.getGenericType();
            if (g instanceof ParameterizedType) {
                Type a = ((ParameterizedType) g).getActualTypeArguments()[0];
                if (a instanceof Class) {
                    return (Class<?>) a;
                }
            }
            return Object.class;
        }
    }

    /** The store as it was at begin: restores it on cancel and tells commit what changed. */
    private static final class Snapshot {
        final LinkedHashMap<String, Table> tables;
        final Map<Table, List<RealmObject>> rows = new IdentityHashMap<>();
        final Map<Table, Object[]> tableState = new IdentityHashMap<>();
        final Map<RealmObject, Object[]> values = new IdentityHashMap<>();
        final Map<RealmObject, Map<String, Object>> extras = new IdentityHashMap<>();
        final Map<RealmList<?>, List<Object>> lists = new IdentityHashMap<>();
        final long schemaVersion;

        Snapshot(Store s) {
            tables = new LinkedHashMap<>(s.tables);
            schemaVersion = s.schemaVersion;
            for (Table t : tables.values()) {
                rows.put(t, new ArrayList<>(t.rows));
                tableState.put(t, new Object[] {t.nextId, t.pk});
                for (RealmObject o : t.rows) {
                    if (!(o instanceof DynamicRealmObject)) {
                        Map<String, Field> fields = Meta.of(o.getClass()).fields;
                        Object[] vals = new Object[fields.size()];
                        int i = 0;
                        for (Field f : fields.values()) {
                            vals[i++] = keep(fget(f, o));
                        }
                        values.put(o, vals);
                    } else {
                        values.put(o, new Object[0]);
                    }
                    if (o.extras != null) {
                        extras.put(o, new LinkedHashMap<>(o.extras));
                        for (Object v : o.extras.values()) {
                            keep(v);
                        }
                    }
                }
            }
        }

        private Object keep(Object v) {
            if (v instanceof RealmList && !lists.containsKey(v)) {
                lists.put((RealmList<?>) v, new ArrayList<>(((RealmList<?>) v).items));
            }
            return v;
        }

        void restore(Store s) {
            for (Table t : s.tables.values()) {
                for (RealmObject o : t.rows) {
                    if (!values.containsKey(o)) {
                        o.deleted = true;
                    }
                }
            }
            s.tables.clear();
            s.tables.putAll(tables);
            s.schemaVersion = schemaVersion;
            for (Table t : tables.values()) {
                t.rows.clear();
                t.rows.addAll(rows.get(t));
                t.nextId = (Long) tableState.get(t)[0];
                t.pk = (String) tableState.get(t)[1];
            }
            for (Map.Entry<RealmObject, Object[]> e : values.entrySet()) {
                RealmObject o = e.getKey();
                o.deleted = false;
                if (!(o instanceof DynamicRealmObject)) {
                    int i = 0;
                    for (Field f : Meta.of(o.getClass()).fields.values()) {
                        fset(f, o, e.getValue()[i++]);
                    }
                }
                Map<String, Object> x = extras.get(o);
                o.extras = x == null ? null : new LinkedHashMap<>(x);
            }
            for (Map.Entry<RealmList<?>, List<Object>> e : lists.entrySet()) {
                e.getKey().items.clear();
                e.getKey().items.addAll(e.getValue());
            }
        }

        /** Objects created, deleted or modified since begin. */
        Set<RealmObject> changed(Store s) {
            Set<RealmObject> out = Collections.newSetFromMap(new IdentityHashMap<RealmObject, Boolean>());
            for (Table t : s.tables.values()) {
                for (RealmObject o : t.rows) {
                    if (!values.containsKey(o)) {
                        out.add(o);
                    }
                }
            }
            for (Map.Entry<RealmObject, Object[]> e : values.entrySet()) {
                RealmObject o = e.getKey();
                if (o.deleted || !Objects.equals(extras.get(o), o.extras) || listsChanged(o.extras)) {
                    out.add(o);
                    continue;
                }
                if (!(o instanceof DynamicRealmObject)) {
                    int i = 0;
                    for (Field f : Meta.of(o.getClass()).fields.values()) {
                        Object was = e.getValue()[i++];
                        Object now = fget(f, o);
                        if (!Objects.equals(was, now)
                                || now instanceof RealmList && !sameItems(lists.get(now), ((RealmList<?>) now).items)) {
                            out.add(o);
                            break;
                        }
                    }
                }
            }
            return out;
        }

        private boolean listsChanged(Map<String, Object> x) {
            if (x != null) {
                for (Object v : x.values()) {
                    if (v instanceof RealmList && !sameItems(lists.get(v), ((RealmList<?>) v).items)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private static boolean sameItems(List<Object> was, List<Object> now) {
            if (was == null || was.size() != now.size()) {
                return false;
            }
            for (int i = 0; i < was.size(); i++) {
                if (was.get(i) != now.get(i)) {
                    return false;
                }
            }
            return true;
        }
    }
}
