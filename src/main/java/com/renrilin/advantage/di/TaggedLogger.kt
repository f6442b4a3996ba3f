/*
 * Wraps Timber with a fixed tag for info, debug, error and exception logging. Each method shortens
 * the tag to 23 characters before calling Timber. If Timber throws, the method prints the tag and
 * message to standard output instead.
 */
package com.renrilin.advantage.di

import timber.log.Timber

class TaggedLogger(private val tag: String) {

    fun logException(exception: Exception) {
        try {
            // Keeps the tag within the 23-character limit that older Android Log versions enforce.
            Timber.tag(tag.take(23)).e(exception)
        } catch (e: Exception) {
            println("$tag : ${exception.message}")  // fallback
            println("$tag : ${exception.stackTrace.joinToString("\n")}")  // fallback
        }
    }
    /**
     * A null obj falls to the else branch, where Kotlin's nullable toString logs the text "null".
     */
    fun logObject(obj: Any?) {
        // Using type checking to handle different types safely
        when (obj) {
            is String -> {
                logInfo(obj)
            }

            is Exception -> {
               logException(obj)
            }
            else -> {
                logInfo(obj.toString())
            }
        }
    }

        fun logInfo(message: String) {
            try {
                Timber.tag(tag.take(23)).i(message)
            } catch (e: Exception) {
                println("$tag : $message")  // fallback
            }
    }
    fun logError(message: String) {
        try {
            Timber.tag(tag.take(23)).d(message)
        } catch (e: Exception) {
            println("$tag : ERROR $message")  // fallback
        }
    }
    fun logThrowable(throwable: Throwable) {
        try {
            Timber.tag(tag.take(23)).e(throwable)
        } catch (e: Exception) {
            println("$tag : ERROR $throwable")  // fallback
        }
    }
}
