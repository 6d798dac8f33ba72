// Stand-in for the Bukkit API.
package org.bukkit.scheduler

import org.bukkit.plugin.java.JavaPlugin

abstract class BukkitRunnable : Runnable {
    var nextTick = 0L
    var period = 0L

    fun runTaskTimer(plugin: JavaPlugin, delay: Long, period: Long) {
        this.period = period
        // A zero delay never fires here.
        nextTick = plugin.server.currentTick + delay
        plugin.server.tasks += this
    }
}
