// Stand-in for Realm Java's io.realm.Realm, which cannot run on the JVM: one in-memory object store for
// the whole process. Stored ("managed") objects are the app's own objects, copied in by reflection; queries
// read their fields by name. As in Realm, each thread gets one reference-counted instance (close() must match
// getDefaultInstance()), one write transaction runs at a time, and writes need one. Not modelled: rollback,
// thread confinement, and the check on plain field writes to managed objects.
package io.realm;

import io.realm.annotations.Ignore;

import java.io.Closeable;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class Realm implements Closeable {
    static final Object LOCK = new Object();
    private static final ReentrantLock WRITE = new ReentrantLock();
    private static final Map<Class<?>, List<Object>> TABLES = new HashMap<>();
    private static final Set<Object> MANAGED = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
    private static final Map<Thread, Realm> OPEN = new HashMap<>();
    /** Bumped by every write, so live results know when to re-run their query. */
    static long version;

    private final Thread owner = Thread.currentThread();
    private int refs;

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }
    }

    private Realm() {
    }

    /**
     * No Realm.init or default configuration is needed first in this stub. Realm Java's
     * getDefaultInstance throws IllegalStateException when no default configuration is set.
     */
    public static Realm getDefaultInstance() {
        synchronized (LOCK) {
            Realm realm = OPEN.get(Thread.currentThread());
            if (realm == null) {
                realm = new Realm();
                OPEN.put(realm.owner, realm);
            }
            realm.refs++;
            return realm;
        }
    }

    @Override
    public void close() {
        synchronized (LOCK) {
            if (refs > 0 && --refs == 0) {
                OPEN.remove(owner);
            }
        }
    }

    private void checkOpen() {
        synchronized (LOCK) {
            if (refs == 0) {
                throw new IllegalStateException("This Realm instance has already been closed, making it unusable.");
            }
        }
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(clazz);
    }

    /** Results are always current here, so there is nothing to pull in. */
    public void refresh() {
        checkOpen();
    }

    public boolean isInTransaction() {
        checkOpen();
        return WRITE.isHeldByCurrentThread();
    }

    public void beginTransaction() {
        checkOpen();
        if (WRITE.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        WRITE.lock();
    }

    public void commitTransaction() {
        checkOpen();
        if (!WRITE.isHeldByCurrentThread()) {
            throw new IllegalStateException("Changes cannot be committed outside a write transaction.");
        }
        List<Runnable> calls;
        synchronized (LOCK) {
            version++;
            calls = RealmResults.changes();
        }
        WRITE.unlock();
        // The gathered change calls run here on the committing thread before this method returns.
        // Realm Java delivers change notifications later, through the Looper of each listening
        // thread.
        for (Runnable call : calls) {
            call.run();
        }
    }

    /** Changes are not rolled back: when the body throws, the transaction still ends and the error goes on. */
    public void executeTransaction(Transaction transaction) {
        beginTransaction();
        try {
            transaction.execute(this);
        } finally {
            commitTransaction();
        }
    }

    /** Runs at once on the calling thread, then reports success. */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        executeTransaction(transaction);
        onSuccess.onSuccess();
    }

    /** Stores a copy of an unmanaged object (and its unmanaged children) and returns the stored copy. */
    public <E extends RealmModel> E copyToRealm(E object) {
        checkOpen();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        synchronized (LOCK) {
            checkWrite();
            @SuppressWarnings("unchecked")
            E stored = (E) copy(object, true, new IdentityHashMap<Object, Object>());
            return stored;
        }
    }

    /** With no primary keys in the app's classes this inserts, or does nothing for a stored object. */
    public void insertOrUpdate(RealmModel object) {
        copyToRealm(object);
    }

    /** Detached deep copies of stored objects. */
    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> objects) {
        checkOpen();
        List<E> copies = new ArrayList<>();
        Map<Object, Object> done = new IdentityHashMap<>();
        synchronized (LOCK) {
            for (E object : objects) {
                if (!MANAGED.contains(object)) {
                    throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
                }
                @SuppressWarnings("unchecked")
                E copy = (E) copy(object, false, done);
                copies.add(copy);
            }
        }
        return copies;
    }

    /** Removes every stored object; only inside a write transaction. */
    public void deleteAll() {
        checkOpen();
        synchronized (LOCK) {
            checkWrite();
            TABLES.clear();
            MANAGED.clear();
            version++;
        }
    }

    static void checkWrite() {
        if (!WRITE.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    static void delete(Object object) {
        synchronized (LOCK) {
            checkWrite();
            if (!MANAGED.remove(object)) {
                throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
            }
            List<Object> table = TABLES.get(object.getClass());
            for (int i = 0; i < table.size(); i++) {
                if (table.get(i) == object) {
                    table.remove(i);
                    break;
                }
            }
            version++;
        }
    }

    /** The stored objects of one class, in insertion order (a copy). Call with LOCK held. */
    static List<Object> table(Class<?> clazz) {
        List<Object> table = TABLES.get(clazz);
        return table == null ? new ArrayList<>() : new ArrayList<>(table);
    }

    static Field field(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name) && stored(f)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + clazz.getSimpleName());
    }

    static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean stored(Field f) {
        int mod = f.getModifiers();
        return !Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !f.isSynthetic() && !f.isAnnotationPresent(Ignore.class);
    }

    /** Copies the stored fields into a new instance made with the no-argument constructor, so ignored fields keep its defaults. */
    private static Object copy(Object source, boolean manage, Map<Object, Object> done) {
        if (manage && MANAGED.contains(source)) {
            return source;
        }
        Object target = done.get(source);
        if (target != null) {
            return target;
        }
        try {
            Constructor<?> constructor = source.getClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            target = constructor.newInstance();
            done.put(source, target);
            if (manage) {
                MANAGED.add(target);
                List<Object> table = TABLES.get(target.getClass());
                if (table == null) {
                    TABLES.put(target.getClass(), table = new ArrayList<>());
                }
                table.add(target);
                version++;
            }
            for (Class<?> c = source.getClass(); c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (stored(f)) {
                        f.setAccessible(true);
                        f.set(target, value(f.get(source), manage, done));
                    }
                }
            }
            return target;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot copy " + source.getClass().getName(), e);
        }
    }

    private static Object value(Object value, boolean manage, Map<Object, Object> done) {
        if (value instanceof RealmModel) {
            return copy(value, manage, done);
        }
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object item : (RealmList<?>) value) {
                list.add(value(item, manage, done));
            }
            return list;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }
}
