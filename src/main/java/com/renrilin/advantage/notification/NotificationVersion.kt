package com.renrilin.advantage.notification

/** The push format a device registers for: V2 (anywAiR) or V3. */
enum class NotificationVersion(@get:JvmName("stringValue") val string: String) {
    V2("V2"), V3("V3");

    fun getString(): String = string
}
