// Stand-in for Firebase Realtime Database's DataSnapshot (the SDK is not served by any registry here). The data at a location, read as the app's types through Gson.
package com.google.firebase.database;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import standin.InProcess;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public String getKey() {
        return ref.getKey();
    }

    public boolean exists() {
        return value != null;
    }

    public boolean hasChildren() {
        return value instanceof Map && !((Map<?, ?>) value).isEmpty();
    }

    /**
     * For a query ordered by a child, the real SDK gives children in that child's order; here they
     * come in the held map's order, which for an orderByChild query is key string order.
     */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child(String.valueOf(e.getKey())), e.getValue()));
            }
        }
        return children;
    }

    public Object getValue() {
        return FirebaseDatabase.asLists(value);
    }

    public <T> T getValue(Class<T> type) {
        return convert(type);
    }

    public <T> T getValue(GenericTypeIndicator<T> indicator) {
        Type type = ((ParameterizedType) indicator.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        return convert(type);
    }

    private <T> T convert(Type type) {
        try {
            return InProcess.fromTree(FirebaseDatabase.asLists(value), type);
        } catch (IllegalArgumentException e) {
            throw new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + type, e);
        }
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }
}
