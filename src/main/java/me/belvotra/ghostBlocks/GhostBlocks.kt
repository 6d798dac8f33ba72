/*
 * Turns blocks into gravity-less falling-block entities, called ghosts, and turns them back into
 * real blocks. Operators get two renamed structure-void items from the ghost command, and
 * right-clicking blocks or ghost entities with those items, or with any item named "Ghost:" plus a
 * material, creates or restores ghosts. Every ghost is tracked in the `ghosts` list, which is
 * written to ghostblocks.yml after each change and on disable, and read back on enable to respawn
 * the entities. A repeating task respawns each live ghost at its stored location and drops records
 * whose entity has died.
 */
package me.belvotra.ghostBlocks

import java.io.File
import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.FallingBlock
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.player.PlayerInteractEntityEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.java.JavaPlugin
import org.bukkit.scheduler.BukkitRunnable
import org.bukkit.util.Vector

class GhostBlocks : JavaPlugin(), Listener {
    /**
     * `entity` is mutable because the timer swaps in a freshly spawned entity; `material` and
     * `location` are what gets saved and used for every respawn.
     */
    data class GhostRecord(var entity: FallingBlock, val material: Material, val location: Location)

    /**
     * List order sets the numeric YAML keys. It is changed only from event handlers and a
     * synchronous Bukkit task, both of which run on the main server thread.
     */
    private val ghosts = mutableListOf<GhostRecord>()

    override fun onEnable() {
        server.pluginManager.registerEvents(this, this)
        /**
         * Worlds that are not loaded at this point make their saved ghosts get skipped, because
         * `Bukkit.getWorld` returns null.
         */
        loadGhostsFromYml()
        /**
         * Both branches return true, so Bukkit never prints the command's usage text. Console
         * senders and non-operators get the refusal message.
         */
        getCommand("ghost")?.setExecutor { sender, _, _, _ ->
            val player = sender as? Player
            if (player != null && player.isOp) {
                // The exact names "Ghost:" and "EntGhost:" are what the interact handlers compare
                // against. If `itemMeta` is null, the name is left unset.
                val ghostItem = ItemStack(Material.STRUCTURE_VOID).apply {
                    itemMeta = itemMeta?.apply { setDisplayName("Ghost:") }
                }
                val entGhostItem = ItemStack(Material.STRUCTURE_VOID).apply {
                    itemMeta = itemMeta?.apply { setDisplayName("EntGhost:") }
                }
                player.inventory.addItem(ghostItem, entGhostItem)
                player.sendMessage("§aYou have received the ghost items!")
                true
            } else {
                sender.sendMessage("§cOnly operators can use this command.")
                true
            }
        }

        // Periodically replace each live ghost entity with a fresh one; drop records whose entity is gone.
        object : BukkitRunnable() {
            override fun run() {
                val iterator = ghosts.iterator()
                while (iterator.hasNext()) {
                    val record = iterator.next()
                    val oldEntity = record.entity
                    // A dead or invalid entity drops its record. A live one is removed and
                    // respawned at the stored location, not at its current one. If the world is
                    // null, the old entity is already removed, so the record is dropped on the
                    // next run.
                    val isRemoved = oldEntity.isDead || !oldEntity.isValid
                    if (!isRemoved) {
                        oldEntity.remove()
                        val world = record.location.world ?: continue
                        val newEntity = world.spawnFallingBlock(
                            record.location,
                            record.material.createBlockData()
                        )
                        newEntity.setGravity(false)
                        newEntity.dropItem = false
                        record.entity = newEntity
                    } else {
                        iterator.remove()
                    }
                }
            }
        }.runTaskTimer(this, 580L, 580L)
    }

    /**
     * Saving happens before the entities are removed, because the sync filter needs them alive and
     * valid.
     */
    override fun onDisable() {
        syncGhostsToYml()
        ghosts.forEach { it.entity.remove() }
        ghosts.clear()
    }

    /**
     * Lazy, so `dataFolder` is only read after the plugin has been set up.
     */
    private val ghostYmlFile: File by lazy {
        File(dataFolder, "ghostblocks.yml")
    }

    /**
     * Overwrites the whole file with every record, keyed 0..n-1. A location with no world is saved
     * as "world".
     */
    private fun saveGhostsToYml() {
        val config = YamlConfiguration()
        ghosts.forEachIndexed { i, g ->
            val path = "ghosts.$i"
            config.set("$path.material", g.material.name)
            config.set("$path.x", g.location.x)
            config.set("$path.y", g.location.y)
            config.set("$path.z", g.location.z)
            config.set("$path.world", g.location.world?.name ?: "world")
        }
        ghostYmlFile.parentFile.mkdirs()
        config.save(ghostYmlFile)
    }

    /**
     * Entries are skipped silently if the material name is missing or unknown, or if the world
     * name is missing or not loaded. Missing coordinates read as 0.0.
     */
    private fun loadGhostsFromYml() {
        if (!ghostYmlFile.exists()) return
        val config = YamlConfiguration.loadConfiguration(ghostYmlFile)
        val ghostsSection = config.getConfigurationSection("ghosts") ?: return
        for (key in ghostsSection.getKeys(false)) {
            val matName = ghostsSection.getString("$key.material") ?: continue
            val mat = Material.getMaterial(matName) ?: continue
            val worldName = ghostsSection.getString("$key.world") ?: continue
            val world = Bukkit.getWorld(worldName) ?: continue
            val x = ghostsSection.getDouble("$key.x")
            val y = ghostsSection.getDouble("$key.y")
            val z = ghostsSection.getDouble("$key.z")
            val loc = Location(world, x, y, z)
            val ghost = world.spawnFallingBlock(loc, mat.createBlockData())
            ghost.setGravity(false)
            ghost.dropItem = false
            ghosts.add(GhostRecord(ghost, mat, loc))
        }
    }

    /**
     * Unlike the save method, this keeps only entities that are valid, alive and less than 0.2
     * blocks from their stored location. For example, an entity that has drifted 0.3 blocks is
     * left out of the file.
     */
    private fun syncGhostsToYml() {
        val config = YamlConfiguration()
        val validGhosts = ghosts.filter { gr ->
            val e = gr.entity
            e.isValid && !e.isDead && e.location.distance(gr.location) < 0.2
        }
        validGhosts.forEachIndexed { i, g ->
            val path = "ghosts.$i"
            config.set("$path.material", g.material.name)
            config.set("$path.x", g.location.x)
            config.set("$path.y", g.location.y)
            config.set("$path.z", g.location.z)
            config.set("$path.world", g.location.world?.name ?: "world")
        }
        ghostYmlFile.parentFile.mkdirs()
        config.save(ghostYmlFile)
    }

    @EventHandler
    fun onPlayerInteract(event: PlayerInteractEvent) {
        // Only main-hand right-clicks on a block are handled, so the off-hand event does not fire
        // the action a second time.
        if (event.hand != EquipmentSlot.HAND || event.action != Action.RIGHT_CLICK_BLOCK) return
        val player = event.player
        val item = player.inventory.itemInMainHand
        val meta = item.itemMeta ?: return
        val display = meta.displayName
        // The clicked block becomes air and is replaced by a ghost of its own type, centred on x
        // and z. For example, a block at (10,64,-3) gives a ghost at (10.5,64,-2.5).
        if (item.type == Material.STRUCTURE_VOID && display == "Ghost:" && player.isOp) {
            event.isCancelled = true
            val clicked = event.clickedBlock ?: return
            val mat = clicked.type
            val loc = clicked.location.clone().add(0.5, 0.0, 0.5)
            clicked.type = Material.AIR
            val ghost = player.world.spawnFallingBlock(loc, mat.createBlockData())
            ghost.setGravity(false)
            ghost.dropItem = false
            ghosts.add(GhostRecord(ghost, mat, loc))
            saveGhostsToYml()
        } else if (display.startsWith("Ghost:") && player.isOp && item.type != Material.STRUCTURE_VOID) {
            event.isCancelled = true
            val matName = display.removePrefix("Ghost:").uppercase().replace(" ", "_")
            val mat = Material.getMaterial(matName) ?: return
            if (!mat.isBlock) return
            val clicked = event.clickedBlock ?: return
            val face = event.blockFace
            val loc = clicked.location.clone().add(face.modX.toDouble(), face.modY.toDouble(), face.modZ.toDouble()).add(0.5, 0.0, 0.5)
            if (!loc.block.type.isAir) return
            val ghost = player.world.spawnFallingBlock(loc, mat.createBlockData())
            ghost.setGravity(false)
            ghost.dropItem = false
            ghosts.add(GhostRecord(ghost, mat, loc))
            saveGhostsToYml()
        }
        // This check is separate from the branches above, so the EntGhost item only cancels block
        // interaction.
        if (display.startsWith("EntGhost:") && player.isOp) {
            event.isCancelled = true
        }
    }

    @EventHandler
    fun onPlayerInteractEntity(event: PlayerInteractEntityEvent) {
        val player = event.player
        val item = player.inventory.itemInMainHand
        val meta = item.itemMeta ?: return
        val display = meta.displayName
        val entity = event.rightClicked
        // Only main-hand clicks on falling-block entities are handled.
        if (entity !is FallingBlock || event.hand != EquipmentSlot.HAND) return
        if (item.type == Material.STRUCTURE_VOID && display == "EntGhost:" && player.isOp) {
            event.isCancelled = true
            // Clicking an untracked falling block cancels the event and does nothing else. A
            // tracked one is replaced by a real block of the stored material at the entity's block
            // position.
            val record = ghosts.find { it.entity == entity } ?: return
            val block = entity.location.block
            entity.remove()
            block.blockData = record.material.createBlockData()
            ghosts.remove(record)
            saveGhostsToYml()
        } else if (display.startsWith("Ghost:") && player.isOp) {
            event.isCancelled = true
            val matName = display.removePrefix("Ghost:").uppercase().replace(" ", "_")
            val mat = Material.getMaterial(matName)
            if (mat == null || !mat.isBlock) {
                player.sendMessage("§cMaterial $matName not found!")
                return
            }
            val entLoc = entity.location
            val eyeLoc = player.eyeLocation
            val v = eyeLoc.toVector().subtract(entLoc.toVector())
            val dx = Math.abs(v.x)
            val dy = Math.abs(v.y)
            val dz = Math.abs(v.z)
            // The offset follows the axis with the largest eye-to-entity difference, and ties fall
            // to z. For example, v=(0.2,1.5,-0.4) gives dy as the largest, with a positive sign,
            // so the offset is (0,1,0) and the new ghost is placed above.
            val offset = when {
                dy > dx && dy > dz -> Vector(0.0, if (v.y > 0) 1.0 else -1.0, 0.0)
                dx > dy && dx > dz -> Vector(if (v.x > 0) 1.0 else -1.0, 0.0, 0.0)
                else -> Vector(0.0, 0.0, if (v.z > 0) 1.0 else -1.0)
            }
            val loc = entLoc.clone().add(offset)
            // A ghost is only spawned into air, and the stored location is the entity position
            // plus the offset.
            if (!loc.block.type.isAir) return
            val ghost = player.world.spawnFallingBlock(loc, mat.createBlockData())
            ghost.setGravity(false)
            ghost.dropItem = false
            ghosts.add(GhostRecord(ghost, mat, loc))
            saveGhostsToYml()
        }
    }
}
