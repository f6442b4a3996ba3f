package org.koin.core.definition

import java.util.concurrent.ConcurrentHashMap

/**
 * Bean Definition Properties
 */
data class Properties(private val data: MutableMap<String, Any> = ConcurrentHashMap() ) {

    /**
     * Get property
     * @param key
     * @return property value
     * @throws b8.f_2 when property is not found
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> d(key: String): T {
        // T is erased, so a stored value of another type passes here and fails only where the
        // caller uses it. A missing key throws.
        return data[key] as T? ?: throw b8.f_2("missing property for '$key'")
    }

    /**
     * Get property
     * @param key
     * @return property value or null if not found
     */
    fun <T> e(key: String): T? {
        // Because T is erased, as? cannot reject a wrong type. Null means the key is absent.
        return data[key] as? T
    }

    /**
     * Put property key - value
     * @param key
     * @param value
     */
    fun <T> f(key: String, value: T) {
        // A null value fails the cast to Any and throws before the map is touched.
        data[key] = value as Any
    }

    override fun toString(): String {
        return "Properties(data=$data)"
    }

}
