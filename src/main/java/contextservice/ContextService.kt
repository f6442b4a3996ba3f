package contextservice

import android.content.Context

/**
 * The application context as a graph entry (registered in di/KoinModule.kt; context.ContextService
 * of the second module is this class).
 */
class ContextService(val context: Context)
