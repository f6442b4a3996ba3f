package doorbell.backend

/**
 * Defaults to null, so a response without this field leaves result null.
 */
data class BackendResult(@w4.c_2("result") var result: String? = null ) {

    override fun toString(): String {
        return "BackendResult(result=$result)"
    }
}
