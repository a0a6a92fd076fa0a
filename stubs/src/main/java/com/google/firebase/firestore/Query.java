// Stand-in for Firestore's Query (Firebase is not served here): the filters, order and limit the
// project builds. Range filters and orderBy leave out documents without the field; with no orderBy
// the documents come in id order.
package com.google.firebase.firestore;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Each filter, orderBy or limit call gives a new Query with the same store and collection path.
 */
public class Query {

    final FirebaseFirestore fs;
    final String path;
    private final List<Object[]> filters;
    final String orderBy;
    final long limit;

    Query(FirebaseFirestore fs, String path) {
        this(fs, path, new ArrayList<>(), null, -1);
    }

    private Query(FirebaseFirestore fs, String path, List<Object[]> filters, String orderBy, long limit) {
        this.fs = fs;
        this.path = path;
        this.filters = filters;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    private Query where(String field, boolean equal, Object value) {
        List<Object[]> f = new ArrayList<>(filters);
        f.add(new Object[] {field, equal, value});
        return new Query(fs, path, f, orderBy, limit);
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, true, value);
    }

    /**
     * With no orderBy, results stay in id order, whereas Firestore orders them by the
     * range-filtered field.
     */
    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, false, value);
    }

    public Query orderBy(String field) {
        return new Query(fs, path, filters, field, limit);
    }

    /**
     * Any limit is accepted, while Firestore rejects a limit that is not positive; a negative
     * limit here means no limit.
     */
    public Query limit(long limit) {
        return new Query(fs, path, filters, orderBy, limit);
    }

    boolean matches(Map<String, Object> doc) {
        if (orderBy != null && !doc.containsKey(orderBy)) return false;
        for (Object[] f : filters) {
            String field = (String) f[0];
            if (!doc.containsKey(field)) return false;
            Object v = doc.get(field);
            boolean ok = (Boolean) f[1] ? Values.same(v, f[2])
                    : Values.rank(v) == Values.rank(f[2]) && Values.compare(v, f[2]) >= 0;
            if (!ok) return false;
        }
        return true;
    }

    public Task<QuerySnapshot> get() {
        return fs.get(this);
    }

    /** Like the real SDK, a listener tied to an Activity is removed when the Activity stops. */
    public ListenerRegistration addSnapshotListener(Activity activity, EventListener<QuerySnapshot> listener) {
        ListenerRegistration reg = fs.listen(null, this, listener);
        activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityStopped(Activity a) {
                if (a != activity) return;
                reg.remove();
                a.getApplication().unregisterActivityLifecycleCallbacks(this);
            }
            @Override public void onActivityCreated(Activity a, Bundle b) { }
            @Override public void onActivityStarted(Activity a) { }
            @Override public void onActivityResumed(Activity a) { }
            @Override public void onActivityPaused(Activity a) { }
            @Override public void onActivitySaveInstanceState(Activity a, Bundle b) { }
            @Override public void onActivityDestroyed(Activity a) { }
        });
        return reg;
    }
}
