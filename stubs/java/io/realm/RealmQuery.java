/* Stand-in for the Realm database's RealmQuery: a mutable query builder over a class, a result set or a list. */
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class RealmQuery<E> {

    private static final int EQUAL = 0;
    private static final int NOT_EQUAL = 1;
    private static final int CONTAINS = 2;
    private static final int LESS = 3;
    private static final int NOT_NULL = 4;
    private static final int NOT_EMPTY = 5;

    final Store store;
    final String table;
    final Class<?> type;
    final boolean dynamic;
    private final Collection<?> base;
    private final Group root = new Group(null);
    private Group current = root;
    private String[] sortFields;

    RealmQuery(Store store, String table, Class<?> type, boolean dynamic, Collection<?> base) {
        this.store = store;
        this.table = table;
        this.type = type;
        this.dynamic = dynamic;
        this.base = base;
    }

    private RealmQuery<E> add(String path, int op, Object value, Case casing) {
        current.add(new Predicate(path, op, value, casing != Case.INSENSITIVE));
        return this;
    }

    public RealmQuery<E> equalTo(String field, String value) {
        return add(field, EQUAL, value, null);
    }

    public RealmQuery<E> equalTo(String field, boolean value) {
        return add(field, EQUAL, value, null);
    }

    public RealmQuery<E> equalTo(String field, int value) {
        return add(field, EQUAL, value, null);
    }

    public RealmQuery<E> equalTo(String field, Date value) {
        return add(field, EQUAL, value, null);
    }

    public RealmQuery<E> notEqualTo(String field, double value) {
        return add(field, NOT_EQUAL, value, null);
    }

    public RealmQuery<E> notEqualTo(String field, String value) {
        return add(field, NOT_EQUAL, value, null);
    }

    public RealmQuery<E> notEqualTo(String field, String value, Case casing) {
        return add(field, NOT_EQUAL, value, casing);
    }

    public RealmQuery<E> contains(String field, String value, Case casing) {
        return add(field, CONTAINS, value, casing);
    }

    public RealmQuery<E> lessThan(String field, Date value) {
        return add(field, LESS, value, null);
    }

    public RealmQuery<E> isNotNull(String field) {
        return add(field, NOT_NULL, null, null);
    }

    public RealmQuery<E> isNotEmpty(String field) {
        return add(field, NOT_EMPTY, null, null);
    }

    public RealmQuery<E> beginGroup() {
        Group g = new Group(current);
        current.add(g);
        current = g;
        return this;
    }

    public RealmQuery<E> endGroup() {
        current = current.parent;
        return this;
    }

    public RealmQuery<E> or() {
        current.alternatives.add(new ArrayList<Node>());
        return this;
    }

    public long count() {
        return evaluate().size();
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, true);
    }

    /** findFirst: the first match, or null. */
    public E findFirst() {
        List<E> hits = evaluate();
        return hits.isEmpty() ? null : hits.get(0);
    }

    /** findFirstAsync: a placeholder at once; on a later looper turn it shows the match and its listeners are called. */
    @SuppressWarnings("unchecked")
    public E findFirstAsync() {
        final RealmObject placeholder = (RealmObject) Store.newInstance(type);
        placeholder.store = store;
        placeholder.placeholder = true;
        Store.post(new Runnable() {
            @Override
            public void run() {
                List<E> hits = evaluate();
                store.bind(placeholder, hits.isEmpty() ? null : (RealmObject) Store.real(hits.get(0)));
                store.fire(placeholder);
            }
        });
        return (E) placeholder;
    }

    public RealmResults<E> findAllSorted(String[] fields, Sort[] orders) {
        // The orders argument is ignored, so every field sorts ascending, whereas the library
        // honours Sort.DESCENDING for each field given.
        sortFields = fields;
        return new RealmResults<>(this, true);
    }

    /** findAllSortedAsync: not loaded at once; loads on a later looper turn and calls its listeners. */
    public RealmResults<E> findAllSortedAsync(String[] fields, Sort[] orders) {
        // As in findAllSorted, orders is ignored here and the sort is always ascending, unlike the
        // library.
        sortFields = fields;
        final RealmResults<E> results = new RealmResults<>(this, false);
        Store.post(new Runnable() {
            @Override
            public void run() {
                results.loaded = true;
                store.fire(results);
            }
        });
        return results;
    }

    /** findAllSorted(field), ascending. */
    public RealmResults<E> findAllSorted(String field) {
        sortFields = new String[] {field};
        return new RealmResults<>(this, true);
    }

    /** Runs the query now: the matching stored objects (dynamic views for a DynamicRealm), sorted if asked. */
    @SuppressWarnings("unchecked")
    List<E> evaluate() {
        List<?> source;
        if (base instanceof RealmList) {
            source = new ArrayList<>(((RealmList<?>) base).items);
        } else if (base != null) {
            source = new ArrayList<>(base);
        } else {
            source = store.rows(table);
        }
        List<RealmObject> hits = new ArrayList<>();
        for (Object x : source) {
            RealmObject o = (RealmObject) Store.real(x);
            if (!o.deleted && root.test(o)) {
                hits.add(o);
            }
        }
        if (sortFields != null) {
            final String[] fields = sortFields;
            hits.sort(new Comparator<RealmObject>() {
                @Override
                public int compare(RealmObject x, RealmObject y) {
                    for (String f : fields) {
                        int c = Store.compare(sortValue(x, f), sortValue(y, f));
                        if (c != 0) {
                            return c;
                        }
                    }
                    return 0;
                }
            });
        }
        List<Object> out = new ArrayList<>(hits.size());
        for (RealmObject o : hits) {
            out.add(dynamic ? Store.view(o) : o);
        }
        return (List<E>) out;
    }

    private static Object sortValue(RealmObject o, String path) {
        Object v = o;
        for (String segment : path.split("\\.")) {
            if (!(v instanceof RealmObject)) {
                return null;
            }
            v = Store.get((RealmObject) Store.real(v), segment);
        }
        return v;
    }

    private interface Node {
        boolean test(RealmObject o);
    }

    /** Alternatives joined by or, each a run of nodes joined by and. */
    private static final class Group implements Node {
        final Group parent;
        final List<List<Node>> alternatives = new ArrayList<>();

        Group(Group parent) {
            this.parent = parent;
            alternatives.add(new ArrayList<Node>());
        }

        void add(Node n) {
            alternatives.get(alternatives.size() - 1).add(n);
        }

        @Override
        public boolean test(RealmObject o) {
            for (List<Node> all : alternatives) {
                boolean ok = true;
                for (Node n : all) {
                    if (!n.test(o)) {
                        ok = false;
                        break;
                    }
                }
                if (ok) {
                    return true;
                }
            }
            return false;
        }
    }

    /** One condition on a field path; through a list any element may match. */
    private static final class Predicate implements Node {
        final String[] path;
        final int op;
        final Object value;
        final boolean caseSensitive;

        Predicate(String path, int op, Object value, boolean caseSensitive) {
            this.path = path.split("\\.");
            this.op = op;
            this.value = value;
            this.caseSensitive = caseSensitive;
        }

        @Override
        public boolean test(RealmObject o) {
            List<Object> values = new ArrayList<>();
            collect(o, 0, values);
            for (Object v : values) {
                if (matches(v)) {
                    return true;
                }
            }
            return false;
        }

        private void collect(RealmObject o, int i, List<Object> out) {
            Object v = Store.get(o, path[i]);
            if (i == path.length - 1) {
                out.add(v);
            } else if (v instanceof RealmList) {
                for (Object e : ((RealmList<?>) v).items) {
                    collect((RealmObject) Store.real(e), i + 1, out);
                }
            } else if (v instanceof RealmObject) {
                collect((RealmObject) Store.real(v), i + 1, out);
            }
        }

        private boolean matches(Object v) {
            switch (op) {
                case EQUAL:
                    return Store.same(v, value, caseSensitive);
                case NOT_EQUAL:
                    return !Store.same(v, value, caseSensitive);
                case CONTAINS:
                    return v instanceof String && value != null && (caseSensitive
                            ? ((String) v).contains((String) value)
                            : ((String) v).toLowerCase(Locale.ROOT).contains(((String) value).toLowerCase(Locale.ROOT)));
                case LESS:
                    return v != null && value != null && Store.compare(v, value) < 0;
                case NOT_NULL:
                    return v != null;
                default:
                    return v instanceof Collection ? !((Collection<?>) v).isEmpty()
                            : v instanceof String && !((String) v).isEmpty();
            }
        }
    }
}
