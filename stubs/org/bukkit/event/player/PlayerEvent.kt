// Stand-in for the Bukkit API.
package org.bukkit.event.player

import org.bukkit.*
import org.bukkit.entity.*
import org.bukkit.event.block.Action
import org.bukkit.inventory.EquipmentSlot

open class PlayerEvent(val player: Player) {
    /**
     * Every event here is cancellable, unlike Bukkit's PlayerEvent.
     */
    var isCancelled = false
}

class PlayerInteractEvent(player: Player, val action: Action, val clickedBlock: Block?, val blockFace: BlockFace, val hand: EquipmentSlot) : PlayerEvent(player)

class PlayerInteractEntityEvent(player: Player, val rightClicked: Entity, val hand: EquipmentSlot) : PlayerEvent(player)
