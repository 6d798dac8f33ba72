// Stand-in for a Minecraft server and a player's client: loads the plug-in, plays the actions typed on standard input.
package org.bukkit

import java.io.File
import org.bukkit.entity.*
import org.bukkit.event.PluginManager
import org.bukkit.event.block.Action
import org.bukkit.event.player.*
import org.bukkit.inventory.*
import org.bukkit.plugin.java.*
import org.bukkit.scheduler.BukkitRunnable
import org.yaml.snakeyaml.Yaml

class Server {
    val worlds = listOf(World("world"))
    val pluginManager = PluginManager()
    val tasks = mutableListOf<BukkitRunnable>()
    var currentTick = 0L
    /**
     * The player starts as an operator here, whereas a Bukkit player is an operator only if the
     * server lists them.
     */
    val player = Player(Location(worlds[0], 0.5, 0.0, 0.5)).apply { isOp = true }
    lateinit var plugin: JavaPlugin

    fun load(pluginsFolder: File) {
        Bukkit.server = this
        val description = Yaml().load<Map<String, Any>>(javaClass.getResourceAsStream("/plugin.yml"))
        plugin = Class.forName("${description["main"]}").getConstructor().newInstance() as JavaPlugin
        plugin.server = this
        plugin.dataFolder = File(pluginsFolder, "${description["name"]}")
        (description["commands"] as Map<*, *>).keys.forEach { plugin.commands["$it"] = PluginCommand("$it") }
        plugin.onEnable()
    }

    fun act(line: String) {
        val words = line.trim().split(" ")
        val world = player.world
        fun block() = world.getBlockAt(words[1].toInt(), words[2].toInt(), words[3].toInt())
        when (words[0]) {
            "set" -> block().type = Material.valueOf(words[4])
            "give" -> player.inventory.addItem(ItemStack(Material.valueOf(words[1])).apply { itemMeta?.setDisplayName(words.drop(2).joinToString(" ")) })
            "hold" -> player.inventory.heldItemSlot = words[1].toInt()
            "click" -> pluginManager.callEvent(PlayerInteractEvent(player, Action.RIGHT_CLICK_BLOCK, block(), BlockFace.valueOf(words[4]), EquipmentSlot.HAND))
            "clickghost" -> world.entities[words[1].toInt()].let { e -> EquipmentSlot.values().forEach { pluginManager.callEvent(PlayerInteractEntityEvent(player, e, it)) } }
            "move" -> player.location = Location(world, words[1].toDouble(), words[2].toDouble(), words[3].toDouble())
            "op" -> player.isOp = words[1].toBooleanStrict()
            "tick" -> repeat(words[1].toInt()) {
                // Tasks run only when a tick action plays ticks, with no clock or thread. A due
                // task is moved one period on before it runs.
                currentTick++
                tasks.filter { it.nextTick == currentTick }.forEach { it.nextTick += it.period; it.run() }
            }
            else -> plugin.getCommand(words[0].removePrefix("/"))!!.execute(player, words.drop(1).toTypedArray())
        }
    }
}

fun main() {
    val server = Server()
    server.load(File("plugins"))
    val player = server.player
    while (true) {
        val line = readlnOrNull()?.takeUnless { it.trim() == "stop" } ?: break
        try {
            server.act(line)
        } catch (e: RuntimeException) {
            println("actions: /ghost, set X Y Z MATERIAL, give MATERIAL [NAME], hold SLOT, click X Y Z FACE, clickghost N, move X Y Z, op true|false, tick N, stop")
            continue
        }
        player.messages.forEach { println("told: $it") }
        player.messages.clear()
        player.world.blocks.forEach { (at, type) -> if (!type.isAir) println("block ${at.joinToString(" ")} $type") }
        player.world.entities.forEachIndexed { i, ghost -> println("ghost $i ${(ghost as FallingBlock).blockData.material} at ${ghost.location}") }
        player.inventory.contents.forEachIndexed { i, item -> if (item != null) println("slot $i ${item.type} \"${item.itemMeta?.displayName}\"") }
    }
    server.plugin.onDisable()
}
