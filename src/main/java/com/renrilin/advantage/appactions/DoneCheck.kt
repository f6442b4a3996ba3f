/*
 * A predicate that returns true only for the exact lowercase string "done".
 */
package com.renrilin.advantage.appactions

internal object DoneCheck : (String) -> Boolean {
    override fun invoke(it: String): Boolean {
        return it == "done"
    }
}
