// Stand-in for the Bukkit API.
package org.bukkit.util

import kotlin.math.sqrt

class Vector(val x: Double, val y: Double, val z: Double) {
    fun subtract(other: Vector) = Vector(x - other.x, y - other.y, z - other.z)
    fun length() = sqrt(x * x + y * y + z * z)
}
