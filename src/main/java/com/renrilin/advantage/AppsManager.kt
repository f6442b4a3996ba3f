package com.renrilin.advantage

/** The launcher's installed apps: whether any are shown, and a refresh after the mirror setting changes. */
interface AppsManager {
    fun hasApps(): Boolean
    fun refresh(context: android.content.Context)
}
