package com.renrilin.advantage.data

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.lang.reflect.Field
import java.lang.reflect.Modifier

/**
 * Merges one JSON model into another the way the system's updates work: only values present
 * (non-null, and non-empty for lists and maps) in the update are taken. Nested models and maps of
 * models merge entry by entry, so a sparse update changes just what it carries; any other value is
 * replaced when it differs. Each
 * changed value is recorded in the batch under its path ("aircons/ac1/info/setTemp").
 */
internal object DataMerge {
    val gson = Gson()

    /** A deep copy made through the object's JSON form. */
    fun <T : Any> copy(src: T): T = gson.fromJson(gson.toJsonTree(src), src.javaClass)

    private fun isModel(value: Any) =
        value.javaClass.name.startsWith("com.renrilin.advantage.data.") && !value.javaClass.isEnum

    private fun fields(cls: Class<*>): List<Field> {
        val list = ArrayList<Field>()
        var c: Class<*>? = cls
        while (c != null && c != Any::class.java) {
            for (f in c.declaredFields) {
                if (Modifier.isStatic(f.modifiers) || Modifier.isTransient(f.modifiers) || f.isSynthetic) continue
                f.isAccessible = true
                list.add(f)
            }
            c = c.superclass
        }
        return list
    }

    /** Merges source into target; true when target changed. */
    fun merge(target: Any, source: Any?, batch: UpdateBatch?, path: String?): Boolean {
        if (source == null) return false
        var changed = false
        for (f in fields(target.javaClass)) {
            val newValue = f.get(source) ?: continue
            if (newValue is Collection<*> && newValue.isEmpty()) continue
            if (newValue is Map<*, *> && newValue.isEmpty()) continue
            val oldValue = f.get(target)
            val name = f.getAnnotation(SerializedName::class.java)?.value ?: f.name
            val fieldPath = path?.let { it + name }
            if (oldValue != null && isModel(newValue)) {
                if (merge(oldValue, newValue, batch, fieldPath?.let { "$it/" })) changed = true
            } else if (oldValue is MutableMap<*, *> && newValue is Map<*, *>) {
                @Suppress("UNCHECKED_CAST")
                if (mergeMap(oldValue as MutableMap<Any?, Any?>, newValue, batch, fieldPath?.let { "$it/" }))
                    changed = true
            } else if (oldValue != newValue) {
                val value = copyValue(newValue)
                f.set(target, value)
                batch?.addChild(fieldPath, value)
                changed = true
            }
        }
        return changed
    }

    /**
     * Maps of models merge per key and gain new keys; any other map is taken whole when it
     * differs, so a list of devices or versions always matches the sender's. An empty map in the
     * update changes nothing, as an absent one does.
     */
    fun mergeMap(target: MutableMap<Any?, Any?>, source: Map<*, *>, batch: UpdateBatch?, path: String?): Boolean {
        if (source.isEmpty()) return false
        if (source.values.none { it != null && isModel(it) }) {
            if (target == source) return false
            target.clear()
            target.putAll(source)
            batch?.addChild(path?.removeSuffix("/"), HashMap(source))
            return true
        }
        var changed = false
        for ((key, newValue) in source) {
            if (newValue == null) continue
            val oldValue = target[key]
            if (oldValue == null) {
                val value = copyValue(newValue)
                target[key] = value
                batch?.addChild(path?.let { "$it$key" }, value)
                changed = true
            } else if (merge(oldValue, newValue, batch, path?.let { "$it$key/" })) {
                changed = true
            }
        }
        return changed
    }

    private fun copyValue(value: Any): Any = when {
        isModel(value) -> copy(value)
        value is List<*> -> ArrayList(value)
        // A map keeps its kind: the fields are typed HashMap (device lists) or TreeMap
        value is HashMap<*, *> -> HashMap(value.mapKeys { it.key.toString() })
        value is Map<*, *> -> java.util.TreeMap(value.mapKeys { it.key.toString() })
        else -> value
    }
}
