// Stand-in for Firebase Realtime Database's FirebaseDatabase (the SDK is not served by any
// registry here). In-process: each database URL is one JSON tree held for the life of the app;
// writes store what they are given (objects through Gson, lists as index-keyed children, null or
// empty removes), listeners hear every change at their location, onDisconnect writes are applied
// when the client goes offline, and ".info/serverTimeOffset" is 0 (server and client share a clock).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import standin.InProcess;

public class FirebaseDatabase {
    private static final String DEFAULT_URL = "default";

    private static final class Databases {
        final Map<String, FirebaseDatabase> byUrl = new HashMap<>();
    }

    private static final class Registration {
        final Query query;
        final ValueEventListener listener;
        final boolean once;
        Object[] last;

        Registration(Query query, ValueEventListener listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }

    final String url;
    private Map<String, Object> root = new TreeMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private final List<Object[]> onDisconnect = new ArrayList<>();
    private boolean used;
    private boolean online = true;

    private FirebaseDatabase(String url) {
        this.url = url;
    }

    public static FirebaseDatabase getInstance() {
        return getInstance(DEFAULT_URL);
    }

    public static FirebaseDatabase getInstance(String url) {
        Databases all = InProcess.perApp(Databases.class, Databases::new);
        synchronized (all) {
            return all.byUrl.computeIfAbsent(url, FirebaseDatabase::new);
        }
    }

    /**
     * The flag is ignored and nothing is kept on disk; only the real SDK's refusal of a call made
     * after first use is imitated.
     */
    public synchronized void setPersistenceEnabled(boolean enabled) {
        if (used) {
            throw new DatabaseException("Calls to setPersistenceEnabled() must be made before any other usage of FirebaseDatabase instance.");
        }
    }

    public DatabaseReference getReference() {
        return getReference("");
    }

    public synchronized DatabaseReference getReference(String path) {
        used = true;
        return new DatabaseReference(this, split(path));
    }

    public void goOffline() {
        List<Object[]> pending;
        synchronized (this) {
            used = true;
            online = false;
            pending = new ArrayList<>(onDisconnect);
            onDisconnect.clear();
        }
        for (Object[] op : pending) {
            @SuppressWarnings("unchecked") List<String> path = (List<String>) op[0];
            write(path, op[1]);
        }
    }

    /**
     * Unlike the real SDK, which tells .info/connected listeners at once, neither this nor
     * goOffline dispatches by itself, so those listeners hear the change only at the next write or
     * listen.
     */
    public synchronized void goOnline() {
        used = true;
        online = true;
    }

    /** Writes are stored as they are made, so none is ever left outstanding. */
    public void purgeOutstandingWrites() {
    }

    /** Backend side (not an SDK member): the value at path now, as a stand-in backend reads it. */
    public synchronized Object read(String path) {
        return asLists(valueAt(split(path)));
    }

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        for (String p : path.split("/")) if (!p.isEmpty()) parts.add(p);
        return parts;
    }

    synchronized void onDisconnectSet(List<String> path, Object value) {
        onDisconnect.add(new Object[] {path, InProcess.toTree(value)});
    }

    void write(List<String> path, Object value) {
        Map<String, Object> change = new HashMap<>();
        change.put("", value);
        update(path, change);
    }

    void update(List<String> path, Map<String, ?> children) {
        synchronized (this) {
            used = true;
            for (Map.Entry<String, ?> e : children.entrySet()) {
                List<String> at = new ArrayList<>(path);
                at.addAll(split(e.getKey()));
                put(at, stored(InProcess.toTree(e.getValue())));
            }
        }
        dispatch();
    }

    /** Lists are kept as children keyed "0", "1", ... and empty objects as nothing. */
    private static Object stored(Object tree) {
        if (tree instanceof List) {
            Map<String, Object> m = new TreeMap<>();
            List<?> l = (List<?>) tree;
            for (int i = 0; i < l.size(); i++) if (l.get(i) != null) m.put(String.valueOf(i), l.get(i));
            tree = m;
        }
        if (tree instanceof Map) {
            Map<String, Object> m = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) tree).entrySet()) {
                Object v = stored(e.getValue());
                if (v != null) m.put(String.valueOf(e.getKey()), v);
            }
            return m.isEmpty() ? null : m;
        }
        return tree;
    }

    @SuppressWarnings("unchecked")
    private void put(List<String> path, Object value) {
        if (path.isEmpty()) {
            root = value instanceof Map ? (Map<String, Object>) value : new TreeMap<>();
            return;
        }
        List<Map<String, Object>> trail = new ArrayList<>();
        Map<String, Object> node = root;
        for (int i = 0; i < path.size() - 1; i++) {
            trail.add(node);
            Object next = node.get(path.get(i));
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new TreeMap<String, Object>();
                node.put(path.get(i), next);
            }
            node = (Map<String, Object>) next;
        }
        String last = path.get(path.size() - 1);
        if (value != null) {
            node.put(last, value);
            return;
        }
        node.remove(last);
        for (int i = trail.size() - 1; i >= 0 && node.isEmpty(); i--) {
            trail.get(i).remove(path.get(i));
            node = trail.get(i);
        }
    }

    private Object valueAt(List<String> path) {
        if (!path.isEmpty() && path.get(0).equals(".info")) {
            String what = path.size() > 1 ? path.get(1) : "";
            if (what.equals("serverTimeOffset")) return 0L;
            if (what.equals("connected")) return online;
            return null;
        }
        Object node = root;
        for (String p : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(p);
        }
        return InProcess.copy(node);
    }

    /** Children keyed 0..n-1 (most present) read back as a list, as the real SDK gives them. */
    static Object asLists(Object tree) {
        if (!(tree instanceof Map)) return tree;
        Map<?, ?> m = (Map<?, ?>) tree;
        int max = -1;
        for (Object k : m.keySet()) {
            String key = String.valueOf(k);
            if (!key.matches("0|[1-9][0-9]{0,8}")) max = Integer.MIN_VALUE;
            else if (max != Integer.MIN_VALUE) max = Math.max(max, Integer.parseInt(key));
        }
        if (max >= 0 && max < 2 * m.size()) {
            Object[] items = new Object[max + 1];
            for (Map.Entry<?, ?> e : m.entrySet()) items[Integer.parseInt(String.valueOf(e.getKey()))] = asLists(e.getValue());
            return new ArrayList<>(Arrays.asList(items));
        }
        Map<String, Object> out = new TreeMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), asLists(e.getValue()));
        return out;
    }

    void listen(Query query, ValueEventListener listener, boolean once) {
        synchronized (this) {
            used = true;
            registrations.add(new Registration(query, listener, once));
        }
        dispatch();
    }

    /**
     * Matches on path alone, so the same listener on a differently filtered query at this path is
     * removed too, where the real SDK removes it only from the query it is called on.
     */
    synchronized void unlisten(Query query, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && r.query.path.equals(query.path));
    }

    /** Hands each listener the data at its location when it is new to that listener. */
    private void dispatch() {
        List<Runnable> calls = new ArrayList<>();
        synchronized (this) {
            for (Registration r : new ArrayList<>(registrations)) {
                Object now = r.query.select(valueAt(r.query.path));
                if (r.last != null && Objects.equals(r.last[0], now)) continue;
                r.last = new Object[] {now};
                if (r.once) registrations.remove(r);
                DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(this, r.query.path), now);
                calls.add(() -> {
                    boolean live;
                    synchronized (this) {
                        live = r.once || registrations.contains(r);
                    }
                    // Only onDataChange is ever called: no security rules are checked, so
                    // onCancelled, which the real SDK calls when a read is refused, never runs.
                    if (live) r.listener.onDataChange(snapshot);
                });
            }
        }
        for (Runnable c : calls) InProcess.post(c);
    }
}
