/*
 * A named place under parent and subParent, with coordinates kept y first.
 */
package com.renrilin.advantage.weather.room.db

class Location(var parent: String, var subParent: String, var name: String, y: Double, x: Double)
{
    var latLng: DoubleArray = doubleArrayOf(y, x)
}
