/*
 * A closed set of two singleton event categories, usable in exhaustive when checks.
 */
package com.renrilin.advantage.firebase

sealed class EventCategory {
    object DefaultCategory : EventCategory()
    object FallbackCategory : EventCategory()
}
