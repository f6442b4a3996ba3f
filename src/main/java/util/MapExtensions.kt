package util

import kotlin.SinceKotlin

/**
 * Returns the value for the given key. If the key is not found in the map, returns [defaultValue].
 */
@SinceKotlin("1.2")
@Suppress("UNCHECKED_CAST")
private inline fun <K, V> Map<out K, V>.getOrDefaultValue(key: K, defaultValue: V): V = (this as Map<K, V>).getOrDefault(key, defaultValue)

/**
 * Removes the entry for the specific key if it's mapped to the specific value.
 *
 * @return `true` if the entry was removed, `false` otherwise.
 */
@SinceKotlin("1.2")
private inline fun <K, V> Map<out K, V>.removeEntry(key: K, value: V): Boolean {
    // Removes only when the key currently maps to an equal value. Read-only receivers can throw
    // instead of returning false.
    return (this as MutableMap<K, V>).remove(key, value)
}
