package doorbell.backend

/**
 * Ids are sent as given. Empty or duplicate entries are not filtered.
 */
data class TspList(@w4.c_2("tspIds") val tspIds : List<String>) {
    override fun toString(): String {
        return "TspList(tspIds=$tspIds)"
    }
}
