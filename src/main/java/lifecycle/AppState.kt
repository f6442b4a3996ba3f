package lifecycle

/**
 * Whether the app is in use (an activity of it is started) or asleep; services.AppLifeCycle
 * publishes it.
 */
enum class AppState {
    AWAKE,
    ASLEEP
}

/** The same state under the name FirebaseComms reads it by. */
typealias ActivityState = AppState
