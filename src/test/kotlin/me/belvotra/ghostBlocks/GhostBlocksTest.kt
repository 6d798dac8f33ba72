/*
 * Drives the ghost plug-in through the stub server's scripted actions and checks blocks,
 * falling-block ghosts, inventory, messages and the saved YAML. Each test gets a fresh server
 * loaded into a temporary folder by start. act plays its lines in order, so /ghost and op changes
 * must come before the clicks that depend on them.
 */
package me.belvotra.ghostBlocks

import java.io.File
import kotlin.test.*
import org.bukkit.*
import org.bukkit.entity.FallingBlock
import org.junit.jupiter.api.io.TempDir

class GhostBlocksTest {
    @TempDir
    lateinit var folder: File
    /**
     * A var so the restart test can swap in a new server; world and ghosts are getters so they
     * follow the swap.
     */
    private var server = Server()
    private val world get() = server.worlds[0]
    /**
     * The stub player is never added to entities, so every entity here is a ghost and the cast
     * holds.
     */
    private val ghosts get() = world.entities.map { it as FallingBlock }
    /**
     * Read again on each use, so it shows the latest save.
     */
    private val saved get() = File(folder, "GhostBlocks/ghostblocks.yml").readText()

    @BeforeTest
    fun start() = server.load(folder)

    private fun act(vararg lines: String) = lines.forEach(server::act)
    private fun ghostList() = ghosts.map { "${it.blockData.material} at ${it.location}" }
    private fun typeAt(x: Int) = world.getBlockAt(x, 0, 0).type

    @Test
    fun `ghost command gives an operator the two items only`() {
        // The first /ghost runs as an operator and gives both items. After op false, the second
        // /ghost only adds the refusal message.
        act("/ghost", "op false", "/ghost")
        val items = server.player.inventory.contents.filterNotNull().map { "${it.type} ${it.itemMeta?.displayName}" }
        assertEquals(listOf("STRUCTURE_VOID Ghost:", "STRUCTURE_VOID EntGhost:"), items)
        assertEquals(listOf("§aYou have received the ghost items!", "§cOnly operators can use this command."), server.player.messages)
    }

    @Test
    fun `ghost item turns a block into a saved ghost for an operator`() {
        act("set 1 0 0 STONE", "/ghost", "op false", "click 1 0 0 UP")
        assertEquals(Material.STONE, typeAt(1))
        act("op true", "click 1 0 0 UP")
        assertEquals(Material.AIR, typeAt(1))
        assertEquals(listOf("STONE at 1.5 0.0 0.5"), ghostList())
        assertFalse(ghosts[0].hasGravity() || ghosts[0].dropItem)
        assertContains(saved, "material: STONE, x: 1.5, y: 0.0, z: 0.5, world: world")
    }

    @Test
    fun `named item places a block ghost beside the face, in air only`() {
        // EAST points at 1 0 0, which is air, so a ghost appears there. WEST points at the dirt at
        // -1 0 0, so no ghost appears. The diamond in slot 1 is not a block material, and the
        // assertion shows that it places nothing.
        act("set 0 0 0 STONE", "set -1 0 0 DIRT", "give OAK_PLANKS Ghost:oak planks", "click 0 0 0 EAST", "click 0 0 0 WEST")
        act("give DIAMOND Ghost:diamond", "hold 1", "click 0 0 0 UP")
        assertEquals(listOf("OAK_PLANKS at 1.5 0.0 0.5"), ghostList())
    }

    @Test
    fun `named item on a ghost places one on the side of the player's eyes`() {
        // After /ghost, slot 0 is Ghost:, slot 1 is EntGhost: and slot 2 is the glass. From eyes
        // at y 6.62 above the ghost, the glass goes on top at y 1.
        act("set 0 0 0 STONE", "/ghost", "click 0 0 0 UP", "give GLASS Ghost:glass", "hold 2", "move 0.5 5 0.5", "clickghost 0")
        // Seen from x 5, the glass goes on the east side at 1.5. The name after Ghost: is reported
        // upper-cased, with its space turned into an underscore.
        act("move 5 0 0.5", "clickghost 0", "give DIRT Ghost:no such", "hold 3", "clickghost 0")
        assertEquals(listOf("STONE at 0.5 0.0 0.5", "GLASS at 0.5 1.0 0.5", "GLASS at 1.5 0.0 0.5"), ghostList())
        assertEquals("§cMaterial NO_SUCH not found!", server.player.messages.last())
    }

    @Test
    fun `entity ghost item turns a ghost back into its block`() {
        // Slot 1 holds the EntGhost: item from /ghost.
        act("set 0 0 0 STONE", "/ghost", "click 0 0 0 UP", "hold 1", "clickghost 0")
        assertEquals(listOf(), ghosts)
        assertEquals(Material.STONE, typeAt(0))
        assertFalse("STONE" in saved)
    }

    @Test
    fun `timer renews live ghosts every 580 ticks and drops removed ones`() {
        // After 579 ticks the timer is one tick short of its first run at tick 580.
        act("set 0 0 0 STONE", "set 2 0 0 DIRT", "/ghost", "click 0 0 0 UP", "click 2 0 0 UP", "tick 579")
        val first = ghosts[0]
        ghosts[1].remove()
        act("tick 1")
        // Renewal replaces each live ghost with a new entity, so the old one is dead.
        assertTrue(first.isDead)
        assertEquals(listOf("STONE at 0.5 0.0 0.5"), ghostList())
        assertFalse(ghosts[0].hasGravity())
    }

    @Test
    fun `ghosts still at their place come back after a restart`() {
        act("set 0 0 0 STONE", "set 2 0 0 DIRT", "/ghost", "click 0 0 0 UP", "click 2 0 0 UP")
        // Moved off its saved place, this ghost is not restored after the restart.
        ghosts[1].location = Location(world, 9.5, 0.0, 0.5)
        server.plugin.onDisable()
        assertEquals(listOf(), ghosts)
        // The new server starts with an empty world, so only the saved ghosts can come back.
        server = Server()
        start()
        assertEquals(listOf("STONE at 0.5 0.0 0.5"), ghostList())
    }
}
