/*
 * Checks that two observations reported to BomObservatory end up as rows of WeatherDataItem_table
 * once the database is opened. The rows are read by polling, since the fetch runs apart from the
 * test, and they are compared in local_date_time_full order.
 */
package com.renrilin.advantage.weather

import org.robolectric.RuntimeEnvironment
import standin.BomObservatory
import com.renrilin.advantage.weather.room.db.WeatherDataItemRoomDatabase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class WeatherObservationsTest {
    @Test
    fun observationsAreFetchedOnOpenStoredAndRead() {
        BomObservatory.start()
        BomObservatory.report("IDN60901", "94768", "Sydney - Observatory Hill", "20240105103000", 24.5)
        BomObservatory.report("IDN60901", "94768", "Sydney - Observatory Hill", "20240105110000", 25.1)

        val db = WeatherDataItemRoomDatabase.getDatabase(RuntimeEnvironment.getApplication())
        val rows = ArrayList<String>()
        // Room refuses queries on the main thread, so the polling runs on a worker thread, and
        // join waits for it up to the 20-second deadline.
        thread {
            val deadline = System.currentTimeMillis() + 20_000
            while (rows.size < 2 && System.currentTimeMillis() < deadline) {
                // Each pass starts from an empty list, so a read that finds only one row is not
                // added to the last one.
                rows.clear()
                db.query("SELECT name, local_date_time_full, wmo FROM WeatherDataItem_table ORDER BY local_date_time_full", null).use { c ->
                    while (c.moveToNext()) rows.add("${c.getString(0)} ${c.getString(1)} ${c.getInt(2)}")
                }
                Thread.sleep(100)
            }
        }.join()
        assertEquals(listOf("Sydney - Observatory Hill 20240105103000 94768", "Sydney - Observatory Hill 20240105110000 94768"), rows)
    }
}
