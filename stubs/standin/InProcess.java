// Stand-in helper (not a library class): what the in-process Firebase stand-ins share. Their state
// lives as long as the running Application (one per app process, a fresh one per Robolectric test),
// their callbacks reach the main thread as the real SDKs' do, and values are stored as the plain
// trees (Map, List, String, Long, Double, Boolean) that Gson maps to and from the app's classes.
package standin;

import android.os.Handler;
import android.os.Looper;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;
import java.util.function.Supplier;

public final class InProcess {
    private static final Map<Object, Map<Class<?>, Object>> SCOPES = new WeakHashMap<>();
    private static final Object NO_APP = new Object();
    private static final Gson GSON = new Gson();

    private InProcess() {}

    /** The one instance of {@code type} for the running Application, made by {@code make} once. */
    @SuppressWarnings("unchecked")
    public static <T> T perApp(Class<T> type, Supplier<T> make) {
        // The app is looked up before the lock: Robolectric holds its own lock while it creates the
        // app, and a stand-in server's thread may ask for an instance meanwhile.
        Object app = currentApp();
        synchronized (InProcess.class) {
            Map<Class<?>, Object> scope = SCOPES.computeIfAbsent(app, k -> new java.util.HashMap<>());
            Object found = scope.get(type);
            if (found == null) {
                found = make.get();
                scope.put(type, found);
            }
            return (T) found;
        }
    }

    private static Object currentApp() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return app != null ? app : NO_APP;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return NO_APP;
        }
    }

    /** Runs r on the main thread, after the caller's current work, as SDK callbacks arrive. */
    public static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** A value as a plain tree: objects become sorted maps, numbers Long or Double, null stays null. */
    public static Object toTree(Object value) {
        if (value == null) return null;
        return fromJson(GSON.toJsonTree(value));
    }

    private static Object fromJson(JsonElement e) {
        if (e == null || e instanceof JsonNull) return null;
        if (e instanceof JsonObject) {
            Map<String, Object> m = new TreeMap<>();
            for (Map.Entry<String, JsonElement> en : ((JsonObject) e).entrySet()) {
                Object v = fromJson(en.getValue());
                if (v != null) m.put(en.getKey(), v);
            }
            return m;
        }
        if (e instanceof JsonArray) {
            List<Object> l = new ArrayList<>();
            for (JsonElement x : (JsonArray) e) l.add(fromJson(x));
            return l;
        }
        JsonPrimitive p = (JsonPrimitive) e;
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isNumber()) {
            double d = p.getAsDouble();
            return d == Math.rint(d) && Math.abs(d) < 9.0e18 ? (Object) p.getAsLong() : (Object) d;
        }
        return p.getAsString();
    }

    /** A deep copy of a plain tree, so a reader cannot change what is stored. */
    public static Object copy(Object tree) {
        if (tree instanceof Map) {
            Map<String, Object> m = new TreeMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) tree).entrySet()) m.put(String.valueOf(e.getKey()), copy(e.getValue()));
            return m;
        }
        if (tree instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object x : (List<?>) tree) l.add(copy(x));
            return l;
        }
        return tree;
    }

    /** A plain tree read back as the given type; throws IllegalArgumentException when it does not fit. */
    public static <T> T fromTree(Object tree, Type type) {
        if (tree == null) return null;
        try {
            return GSON.fromJson(GSON.toJsonTree(tree), type);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Can't convert " + tree + " to " + type, e);
        }
    }
}
