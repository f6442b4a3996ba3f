/*
 * Carries tspIds, which Gson serializes under "tspIds", for generateCustomToken.
 */
package doorbell.backend

import com.google.gson.annotations.SerializedName

data class TspList(@SerializedName("tspIds") val tspIds : List<String>) {
    override fun toString(): String {
        return "TspList(tspIds=$tspIds)"
    }
}
