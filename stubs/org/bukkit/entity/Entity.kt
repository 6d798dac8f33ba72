// Stand-in for the Bukkit API.
package org.bukkit.entity

import org.bukkit.BlockData
import org.bukkit.Location
import org.bukkit.inventory.PlayerInventory
import org.bukkit.plugin.java.CommandSender

open class Entity(var location: Location) {
    var isDead = false
    val isValid get() = !isDead
    val world get() = location.world!!

    fun remove() {
        isDead = true
        world.entities.remove(this)
    }
}

class FallingBlock(location: Location, val blockData: BlockData) : Entity(location) {
    var dropItem = true
    private var gravity = true

    fun setGravity(gravity: Boolean) { this.gravity = gravity }
    fun hasGravity() = gravity
}

class Player(location: Location) : Entity(location), CommandSender {
    var isOp = false
    val inventory = PlayerInventory()
    val messages = mutableListOf<String>()
    /**
     * The eye height is fixed here, while in Bukkit it follows the pose, such as sneaking.
     */
    val eyeLocation get() = location.clone().add(0.0, 1.62, 0.0)

    override fun sendMessage(message: String) { messages += message }
}
