// Stand-in for Realm Java's io.realm.RealmResults: a live query result. It re-runs its query whenever the
// store has changed since it last looked; iterating walks a snapshot, so deleting while iterating is safe.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class RealmResults<E> extends AbstractList<E> {
    /** One registered listener and the rows it last saw. */
    private static final class Watch {
        RealmResults<Object> results;
        OrderedRealmCollectionChangeListener<RealmResults<Object>> listener;
        List<Object> seen;
        Handler handler;
    }

    private static final List<Watch> WATCHES = new ArrayList<>();

    private final RealmQuery<E> query;
    private List<E> rows;
    private long version = -1;

    RealmResults(RealmQuery<E> query) {
        this.query = query;
        rows();
    }

    private List<E> rows() {
        synchronized (Realm.LOCK) {
            if (version != Realm.version) {
                rows = query.run();
                version = Realm.version;
            }
            return rows;
        }
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(rows()).iterator();
    }

    /** Only inside a write transaction; false when there was nothing to delete. */
    public boolean deleteAllFromRealm() {
        synchronized (Realm.LOCK) {
            Realm.checkWrite();
            List<E> all = rows();
            for (E row : all) {
                Realm.delete(row);
            }
            return !all.isEmpty();
        }
    }

    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        return new RealmResults<>(query.copy().sort(fieldName, sortOrder));
    }

    /** The listener runs after each commit that changed these rows, on this thread's Looper if it has one. */
    @SuppressWarnings("unchecked")
    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        Watch watch = new Watch();
        watch.results = (RealmResults<Object>) this;
        watch.listener = (OrderedRealmCollectionChangeListener<RealmResults<Object>>) (Object) listener;
        // With no Looper the listener later runs on the committing thread; Realm Java instead
        // throws IllegalStateException when a listener is added on a thread without a Looper.
        watch.handler = Looper.myLooper() == null ? null : new Handler(Looper.myLooper());
        synchronized (Realm.LOCK) {
            watch.seen = new ArrayList<>(rows());
            WATCHES.add(watch);
        }
    }

    /** Called by commitTransaction with Realm.LOCK held; returns the listener calls to make once the lock is gone. */
    static List<Runnable> changes() {
        List<Runnable> calls = new ArrayList<>();
        for (Watch watch : WATCHES) {
            List<Object> now = new ArrayList<>(watch.results.rows());
            // Only the identity and order of the listed objects are compared, so a commit that
            // only edits fields of listed rows calls no listener, unlike Realm Java, which reports
            // those rows as changed.
            boolean same = now.size() == watch.seen.size();
            for (int i = 0; i < now.size() && same; i++) {
                same = now.get(i) == watch.seen.get(i);
            }
            if (same) {
                continue;
            }
            Set<Object> kept = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
            kept.addAll(now);
            List<Integer> gone = new ArrayList<>();
            for (int i = 0; i < watch.seen.size(); i++) {
                if (!kept.contains(watch.seen.get(i))) {
                    gone.add(i);
                }
            }
            int[] deletions = new int[gone.size()];
            for (int i = 0; i < deletions.length; i++) {
                deletions[i] = gone.get(i);
            }
            watch.seen = now;
            Runnable call = () -> watch.listener.onChange(watch.results, () -> deletions.clone());
            calls.add(watch.handler == null ? call : () -> watch.handler.post(call));
        }
        return calls;
    }
}
