package standin

import com.google.gson.Gson

/**
 * Stand-in for the Bureau of Meteorology's observation server (www.bom.gov.au): it keeps the
 * observations each station has reported ([report]) and answers
 * GET /fwo/<product>/<product>.<wmo>.json with them, newest first, in the bureau's JSON shape
 * ({"observations": {"data": [...]}}); a station with none is not found.
 */
object BomObservatory {
    const val HOST = "www.bom.gov.au"
    private val stations = HashMap<String, MutableList<Map<String, Any>>>()

    fun start() {
        LoopbackServer.start()
        LoopbackServer.register(HOST) { request -> answer(request.path) }
    }

    /** Records one observation of station [wmo] under [product], taken at [time] (yyyyMMddHHmmss). */
    fun report(product: String, wmo: String, name: String, time: String, airTemp: Double) {
        val row = mapOf("sort_order" to 0, "wmo" to wmo.toInt(), "name" to name, "history_product" to product,
            "local_date_time_full" to time, "air_temp" to airTemp)
        synchronized(stations) { stations.getOrPut("$product.$wmo") { ArrayList() }.add(0, row) }
    }

    private fun answer(path: String): LoopbackServer.Reply {
        val m = Regex("^/fwo/([A-Z0-9]+)/([A-Z0-9]+)\\.(\\d+)\\.json$").find(path)
            ?: return LoopbackServer.Reply(404, "text/plain", "not found")
        val (product, fileProduct, wmo) = m.destructured
        val rows = synchronized(stations) { stations["$product.$wmo"]?.toList() }
        if (rows == null || product != fileProduct) return LoopbackServer.Reply(404, "text/plain", "not found")
        val data = rows.mapIndexed { i, row -> row + ("sort_order" to i) }
        return LoopbackServer.Reply(200, "application/json", Gson().toJson(mapOf("observations" to mapOf("data" to data))))
    }
}
