/*
 * Keeps log lines in a size-capped in-memory list and publishes each change on subject. log() tags
 * the message with its caller's simple class name and logs it through TaggedLogger. It then adds a
 * UK long-format time and, under a lock on messages, merges consecutive identical messages into
 * one record marked by trailing plus signs.
 */
package com.renrilin.advantage.di

import io.reactivex.subjects.PublishSubject
import java.text.DateFormat
import java.util.Date
import java.util.Locale

class LogHistory {

    val subject =  PublishSubject.create<LogEvent>()

    private var lastString = ""

private fun logLocally(s:String){
    TaggedLogger("LocalLogs").logInfo(s)
}
    fun log(string: String) {
        // Frame 1 of a new exception's stack trace is the method that called log, so that method's
        // class becomes the tag.
        val className = Exception().stackTrace[1].className
        val className2 = getSimpleClassName(className)

        TaggedLogger(className2).logInfo(string)
        logLocally("$className2 - $string")

        val dfTime =  try {
        val locale = Locale.UK
        val format = DateFormat.getTimeInstance(DateFormat.LONG, locale)
        format.format(Date())
        }catch (e:Exception){
            "No date available"
        }

        val sb = StringBuilder()
        sb.append(dfTime)
        sb.append(" ")
        sb.append(string)

        var count = 0

        synchronized(messages) {

            var lastRecord = ""

            // With two or fewer stored records lastRecord stays empty, so repeats are merged only
            // once the list holds at least three.
            if (messages.size>2)
                    lastRecord = messages.last()


            // Compares the previous raw message because the stored record carries a time prefix and
            // trailing plus marks.
            if (lastRecord.isNotEmpty() && lastString == string) {
                //last line is a repeat of previous, cull the duplicate
                messages.removeAt(messages.size - 1)
                // Increase weight
                count = 1
                // Counts trailing plus signs on top of 1: a record ending in '++' gives count 3,
                // so the replacement record ends in '+++'.
                var pos = lastRecord.length - 1
                while (pos>0 && lastRecord[pos] == '+') {
                    count++
                    pos--
                }
                subject.onNext(LogEvent.RepeatMarker)
            }

            repeat(count) { sb.append("+") }
            messages.add(sb.toString())
            lastString = string
            subject.onNext(
                LogEvent.RemoteDataLogUpdate(
                    sb.toString()
                )
            )
            // The size is checked after adding, so reaching 400 drops the oldest record and leaves
            // 399.
            if (messages.size == 400) {
                messages.removeAt(0)
            }

        }
    }

    val messages = ArrayList<String>()


    fun getSimpleClassName(className: String): String {
        val parts: List<String> = className.split('.')
        val simpleFullName: String = parts[parts.size - 1]
        return if (simpleFullName.contains('$'))
            simpleFullName.substring(simpleFullName.lastIndexOf('$') + 1)
        else
            simpleFullName
    }

}
