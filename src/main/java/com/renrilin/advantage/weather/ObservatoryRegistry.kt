package com.renrilin.advantage.weather

import com.renrilin.advantage.weather.room.db.Location

/**
 * The BoM observatories whose latest observations are cached: product id (parent), station WMO
 * number (subParent), name, latitude and longitude.
 */
object ObservatoryRegistry {
    fun locations(): List<Location> = listOf(
        Location("IDN60901", "94768", "Sydney - Observatory Hill", -33.86, 151.21),
        Location("IDV60901", "95936", "Melbourne (Olympic Park)", -37.83, 144.98),
        Location("IDQ60901", "94576", "Brisbane", -27.48, 153.04),
        Location("IDS60901", "94648", "Adelaide (West Terrace / ngayirdapira)", -34.93, 138.58),
        Location("IDW60901", "94608", "Perth", -31.92, 115.87),
        Location("IDT60901", "94970", "Hobart (Ellerslie Road)", -42.89, 147.33),
        Location("IDN60903", "94926", "Canberra", -35.30, 149.20),
        Location("IDD60901", "94120", "Darwin Airport", -12.42, 130.89)
    )
}
