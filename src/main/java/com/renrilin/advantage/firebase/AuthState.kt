/*
 * Either signed out, or signed in with the user's id.
 */
package com.renrilin.advantage.firebase

sealed class AuthState {
    object LoggedOut : AuthState()
    data class LoggedIn(val userId: String) : AuthState()
}
