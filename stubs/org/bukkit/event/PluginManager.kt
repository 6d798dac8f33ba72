// Stand-in for the Bukkit API.
package org.bukkit.event

import org.bukkit.plugin.java.JavaPlugin

annotation class EventHandler

interface Listener

class PluginManager {
    private val listeners = mutableListOf<Listener>()

    fun registerEvents(listener: Listener, plugin: JavaPlugin) { listeners += listener }

    /**
     * Runs matching handlers in registration order, with no priorities.
     */
    fun callEvent(event: Any) {
        for (listener in listeners) for (method in listener.javaClass.methods) {
            if (method.isAnnotationPresent(EventHandler::class.java) && method.parameterTypes.single().isInstance(event)) method.invoke(listener, event)
        }
    }
}
