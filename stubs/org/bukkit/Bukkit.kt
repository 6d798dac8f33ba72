// Stand-in for the Bukkit API.
package org.bukkit

import kotlin.math.floor
import org.bukkit.entity.Entity
import org.bukkit.entity.FallingBlock
import org.bukkit.util.Vector

object Bukkit {
    lateinit var server: Server
    fun getWorld(name: String) = server.worlds.find { it.name == name }
}

enum class Material(val isBlock: Boolean = true) {
    AIR, STONE, DIRT, OAK_PLANKS, GLASS, STRUCTURE_VOID, DIAMOND(false);

    val isAir get() = this == AIR
    fun createBlockData() = BlockData(this)

    companion object {
        fun getMaterial(name: String) = entries.find { it.name == name }
    }
}

class BlockData(val material: Material)

enum class BlockFace(val modX: Int, val modY: Int, val modZ: Int) {
    UP(0, 1, 0), DOWN(0, -1, 0), NORTH(0, 0, -1), SOUTH(0, 0, 1), EAST(1, 0, 0), WEST(-1, 0, 0)
}

class World(val name: String) {
    val blocks = mutableMapOf<List<Int>, Material>()
    val entities = mutableListOf<Entity>()

    fun getBlockAt(x: Int, y: Int, z: Int) = Block(this, listOf(x, y, z))
    fun spawnFallingBlock(location: Location, data: BlockData) = FallingBlock(location.clone(), data).also { entities += it }
}

class Block(val world: World, private val at: List<Int>) {
    var type: Material
        get() = world.blocks[at] ?: Material.AIR
        set(value) { world.blocks[at] = value }
    var blockData: BlockData
        get() = type.createBlockData()
        set(value) { type = value.material }
    val location get() = Location(world, at[0].toDouble(), at[1].toDouble(), at[2].toDouble())
}

class Location(val world: World?, var x: Double, var y: Double, var z: Double) {
    val block get() = world!!.getBlockAt(floor(x).toInt(), floor(y).toInt(), floor(z).toInt())
    fun clone() = Location(world, x, y, z)
    fun add(x: Double, y: Double, z: Double) = apply { this.x += x; this.y += y; this.z += z }
    fun add(vector: Vector) = add(vector.x, vector.y, vector.z)
    fun toVector() = Vector(x, y, z)
    /**
     * The world is ignored here, whereas Bukkit throws when the two worlds differ.
     */
    fun distance(other: Location) = toVector().subtract(other.toVector()).length()
    /**
     * Only "x y z" here, unlike Bukkit's Location string, which also names the world, yaw and
     * pitch.
     */
    override fun toString() = "$x $y $z"
}
