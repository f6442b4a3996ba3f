/*
 * Holds the string that Gson reads from a response's "result" field.
 */
package doorbell.backend

import com.google.gson.annotations.SerializedName

data class BackendResult(@SerializedName("result") var result: String? = null ) {

    override fun toString(): String {
        return "BackendResult(result=$result)"
    }
}
