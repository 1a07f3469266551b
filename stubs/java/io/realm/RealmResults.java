// Stand-in for Realm Java's io.realm.RealmResults: a live, read-only list of the stored objects of
// one class in the in-memory Realm (Realm.java). Every get/size reads the rows as they are at that
// moment, so later commits and deletions show; a sorted view is sorted again on each access.
// Iteration walks a snapshot taken when the iterator is made, so deleting while iterating is safe.
// The elements are the stored objects themselves: their setters change the store.
package io.realm;

import java.lang.reflect.Field;
import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class RealmResults<E extends RealmObject> extends AbstractList<E> {

    private final Realm realm;
    private final Class<E> clazz;
    private final Comparator<E> order; // null: insertion order

    RealmResults(Realm realm, Class<E> clazz, Comparator<E> order) {
        this.realm = realm;
        this.clazz = clazz;
        this.order = order;
    }

    private List<E> current() {
        List<E> rows = realm.rows(clazz);
        if (order != null) {
            rows.sort(order);
        }
        return rows;
    }

    @Override
    public E get(int index) {
        return current().get(index);
    }

    @Override
    public int size() {
        return current().size();
    }

    @Override
    public Iterator<E> iterator() {
        return Collections.unmodifiableList(current()).iterator();
    }

    /**
     * Largest value of a numeric field (by field name) over the current rows: a Long for integer
     * fields, a Double for float/double fields, null when there are no rows.
     */
    public Number max(String fieldName) {
        Field field = Realm.field(clazz, fieldName);
        Class<?> type = field.getType();
        boolean integral = type == int.class || type == long.class || type == short.class
                || type == byte.class || type == Integer.class || type == Long.class
                || type == Short.class || type == Byte.class;
        boolean decimal = type == float.class || type == double.class
                || type == Float.class || type == Double.class;
        if (!integral && !decimal) {
            throw new IllegalArgumentException("Field '" + fieldName + "' is not a number field.");
        }
        Number max = null;
        for (E row : current()) {
            Number value = (Number) Realm.read(field, row);
            if (value == null) {
                continue;
            }
            if (max == null || (integral ? value.longValue() > max.longValue()
                    : value.doubleValue() > max.doubleValue())) {
                max = value;
            }
        }
        if (max == null) {
            return null;
        }
        return integral ? (Number) max.longValue() : (Number) max.doubleValue();
    }

    /**
     * A live view of the same rows sorted by fieldName1 and then fieldName2 (field names, compared
     * by their natural order; nulls first when ascending).
     */
    public RealmResults<E> sort(String fieldName1, Sort sortOrder1, String fieldName2, Sort sortOrder2) {
        Comparator<E> order = byField(fieldName1, sortOrder1).thenComparing(byField(fieldName2, sortOrder2));
        return new RealmResults<>(realm, clazz, order);
    }

    private Comparator<E> byField(String fieldName, Sort sortOrder) {
        final Field field = Realm.field(clazz, fieldName);
        Comparator<E> ascending = (a, b) -> compareValues(Realm.read(field, a), Realm.read(field, b));
        return sortOrder == Sort.DESCENDING ? ascending.reversed() : ascending;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ((Comparable) a).compareTo(b);
    }
}
