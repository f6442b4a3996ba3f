// Stand-in for Firebase Realtime Database's Query (the SDK is not served by any registry here): a
// location, optionally filtered to the children whose given child equals a value. Listeners get
// the data at once and again each time a write changes it, on the main thread.
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    final String orderByChild;
    final Object equalTo;

    Query(FirebaseDatabase database, List<String> path, String orderByChild, Object equalTo) {
        this.database = database;
        this.path = path;
        this.orderByChild = orderByChild;
        this.equalTo = equalTo;
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child, equalTo);
    }

    public Query equalTo(String value) {
        return new Query(database, path, orderByChild, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.listen(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(this, listener);
    }

    /** The data this query sees in the given tree. */
    Object select(Object atPath) {
        if (orderByChild == null || !(atPath instanceof Map)) return atPath;
        Map<String, Object> picked = new TreeMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) atPath).entrySet()) {
            Object child = e.getValue() instanceof Map ? ((Map<?, ?>) e.getValue()).get(orderByChild) : null;
            if (equalTo == null || (child != null && Objects.equals(String.valueOf(child), String.valueOf(equalTo)))) {
                picked.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        return picked.isEmpty() ? null : picked;
    }
}
