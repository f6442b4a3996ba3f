/*
 * Models login status as either logged out or logged in with a tspId string.
 */
package com.renrilin.advantage

sealed class LoginState {
    object LoggedOut : LoginState()
    data class LoggedInWithTSPId(val tspId: String) : LoginState()
}
