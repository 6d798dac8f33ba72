// Stand-in for the Bukkit API.
package org.bukkit.inventory

import org.bukkit.Material

enum class EquipmentSlot { HAND, OFF_HAND }

class ItemStack(val type: Material) {
    var itemMeta: ItemMeta? = if (type.isAir) null else ItemMeta()
}

class ItemMeta {
    var displayName = ""
        private set

    fun setDisplayName(name: String) { displayName = name }
}

class PlayerInventory {
    val contents = arrayOfNulls<ItemStack>(9)
    var heldItemSlot = 0
    val itemInMainHand get() = contents[heldItemSlot] ?: ItemStack(Material.AIR)

    /**
     * A full inventory throws here, while Bukkit returns the leftovers.
     */
    fun addItem(vararg items: ItemStack) = items.forEach { contents[contents.indexOf(null)] = it }
}
