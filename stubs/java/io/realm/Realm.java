// Stand-in for Realm Java's io.realm.Realm (the native database, which cannot load under
// Robolectric): an in-memory object store for the whole process. getDefaultInstance() always
// hands out the same instance, and close() keeps it open, so rows survive close(), another init
// and new activities. Rows are plain model objects: copyToRealm* stores a copy (fields copied by
// reflection) and queries return those stored objects, so their setters change the store.
// Writes need a write transaction; cancelTransaction puts every row and every field value back as
// they were at beginTransaction. Methods are synchronized on the instance.
package io.realm;

import android.content.Context;

import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Realm {

    private static final Realm INSTANCE = new Realm();
    private static final Map<Class<?>, List<Field>> FIELDS = new HashMap<>();

    private static RealmConfiguration defaultConfiguration;

    /** Stored objects, per model class, in insertion order. */
    private Map<Class<?>, List<RealmObject>> tables = new LinkedHashMap<>();
    private boolean inTransaction;
    /** Taken at beginTransaction: the rows of each class and each row's field values. */
    private Map<Class<?>, List<RealmObject>> savedTables;
    private IdentityHashMap<RealmObject, Object[]> savedValues;

    private Realm() {
    }

    /** Nothing to open: the store lives in memory. Stored rows are kept. */
    public static void init(Context context) {
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        defaultConfiguration = configuration;
    }

    public static Realm getDefaultInstance() {
        return INSTANCE;
    }

    /** The shared instance stays usable; rows are kept. */
    public void close() {
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(this, clazz);
    }

    // ---- transactions ----

    public synchronized void beginTransaction() {
        if (inTransaction) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        savedTables = new LinkedHashMap<>();
        savedValues = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, List<RealmObject>> table : tables.entrySet()) {
            savedTables.put(table.getKey(), new ArrayList<>(table.getValue()));
            for (RealmObject row : table.getValue()) {
                savedValues.put(row, readAll(row));
            }
        }
        inTransaction = true;
    }

    public synchronized void commitTransaction() {
        checkInTransaction("commit");
        endTransaction();
    }

    public synchronized void cancelTransaction() {
        checkInTransaction("cancel");
        tables = savedTables;
        for (Map.Entry<RealmObject, Object[]> saved : savedValues.entrySet()) {
            writeAll(saved.getKey(), saved.getValue());
        }
        endTransaction();
    }

    public synchronized boolean isInTransaction() {
        return inTransaction;
    }

    private void endTransaction() {
        inTransaction = false;
        savedTables = null;
        savedValues = null;
    }

    private void checkInTransaction(String what) {
        if (!inTransaction) {
            throw new IllegalStateException("Cannot " + what + " outside of a write transaction.");
        }
    }

    // ---- writes ----

    /**
     * Stores a copy of the object and returns the stored copy. An object that is already stored
     * is returned as it is. Throws IllegalArgumentException when another stored object of the class
     * has the same @PrimaryKey value, or a @Required field is null.
     */
    public synchronized <E extends RealmObject> E copyToRealm(E object) {
        checkWrite();
        checkNotNull(object);
        List<RealmObject> table = table(object.getClass());
        if (containsIdentity(table, object)) {
            return object;
        }
        checkRequired(object);
        Field key = primaryKey(object.getClass());
        if (key != null && findByKey(table, key, read(key, object)) != null) {
            throw new IllegalArgumentException("Primary key value already exists: " + read(key, object)
                    + " (class " + object.getClass().getSimpleName() + ", field " + key.getName() + ").");
        }
        return insertCopy(table, object);
    }

    /**
     * Stores the object, or, when a stored object of the class has the same @PrimaryKey value,
     * copies the object's field values into that stored object. Returns the stored object. The
     * class must have a @PrimaryKey.
     */
    public synchronized <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        checkWrite();
        checkNotNull(object);
        Field key = primaryKey(object.getClass());
        if (key == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: "
                    + object.getClass().getName());
        }
        List<RealmObject> table = table(object.getClass());
        if (containsIdentity(table, object)) {
            return object;
        }
        checkRequired(object);
        @SuppressWarnings("unchecked")
        E stored = (E) findByKey(table, key, read(key, object));
        if (stored == null) {
            return insertCopy(table, object);
        }
        writeAll(stored, readAll(object));
        return stored;
    }

    /** Removes every stored object of the class. */
    public synchronized void delete(Class<? extends RealmObject> clazz) {
        checkWrite();
        tables.remove(clazz);
    }

    /** Removes every stored object of every class. */
    public synchronized void deleteAll() {
        checkWrite();
        tables.clear();
    }

    synchronized void deleteObject(RealmObject object) {
        List<RealmObject> table = tables.get(object.getClass());
        if (table == null || !containsIdentity(table, object)) {
            throw new IllegalArgumentException(
                    "Object not stored in Realm (never copied in, or already deleted), so it cannot be removed.");
        }
        checkWrite();
        for (int i = 0; i < table.size(); i++) {
            if (table.get(i) == object) {
                table.remove(i);
                return;
            }
        }
    }

    private void checkWrite() {
        if (!inTransaction) {
            throw new IllegalStateException(
                    "Cannot modify managed objects outside of a write transaction.");
        }
    }

    private static void checkNotNull(Object object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
    }

    // ---- reads (package-private, used by RealmQuery and RealmResults) ----

    /** A fresh list of the stored objects of the class, in insertion order. */
    @SuppressWarnings("unchecked")
    synchronized <E extends RealmObject> List<E> rows(Class<E> clazz) {
        List<RealmObject> table = tables.get(clazz);
        return table == null ? new ArrayList<>() : new ArrayList<>((List<E>) table);
    }

    // ---- helpers ----

    private List<RealmObject> table(Class<?> clazz) {
        return tables.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    private static boolean containsIdentity(List<RealmObject> table, RealmObject object) {
        for (RealmObject row : table) {
            if (row == object) {
                return true;
            }
        }
        return false;
    }

    private static RealmObject findByKey(List<RealmObject> table, Field key, Object value) {
        for (RealmObject row : table) {
            Object rowValue = read(key, row);
            if (value == null ? rowValue == null : value.equals(rowValue)) {
                return row;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private <E extends RealmObject> E insertCopy(List<RealmObject> table, E object) {
        E copy;
        try {
            Constructor<?> constructor = object.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            copy = (E) constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(object.getClass().getName()
                    + " needs a no-argument constructor to be stored.", e);
        }
        writeAll(copy, readAll(object));
        table.add(copy);
        return copy;
    }

    private static void checkRequired(RealmObject object) {
        for (Field field : fields(object.getClass())) {
            if (field.isAnnotationPresent(Required.class) && read(field, object) == null) {
                throw new IllegalArgumentException("Trying to set non-nullable field '"
                        + field.getName() + "' to null.");
            }
        }
    }

    private static Field primaryKey(Class<?> clazz) {
        for (Field field : fields(clazz)) {
            if (field.isAnnotationPresent(PrimaryKey.class)) {
                return field;
            }
        }
        return null;
    }

    /** The instance fields of a model class and its superclasses below RealmObject. */
    static synchronized List<Field> fields(Class<?> clazz) {
        List<Field> list = FIELDS.get(clazz);
        if (list == null) {
            list = new ArrayList<>();
            for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class;
                    c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        list.add(field);
                    }
                }
            }
            FIELDS.put(clazz, list);
        }
        return list;
    }

    /** The field of that name in the model class; IllegalArgumentException if there is none. */
    static Field field(Class<?> clazz, String name) {
        for (Field field : fields(clazz)) {
            if (field.getName().equals(name)) {
                return field;
            }
        }
        throw new IllegalArgumentException("Field '" + name + "' does not exist in class "
                + clazz.getSimpleName() + ".");
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object[] readAll(RealmObject object) {
        List<Field> list = fields(object.getClass());
        Object[] values = new Object[list.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = copyValue(read(list.get(i), object));
        }
        return values;
    }

    private static void writeAll(RealmObject object, Object[] values) {
        List<Field> list = fields(object.getClass());
        try {
            for (int i = 0; i < values.length; i++) {
                list.get(i).set(object, copyValue(values[i]));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Dates and byte arrays are mutable, so the store keeps its own copy. */
    private static Object copyValue(Object value) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).clone();
        }
        return value;
    }
}
