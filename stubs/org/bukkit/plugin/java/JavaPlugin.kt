// Stand-in for the Bukkit API.
package org.bukkit.plugin.java

import java.io.File
import org.bukkit.Server

interface CommandSender {
    fun sendMessage(message: String)
}

fun interface CommandExecutor {
    fun onCommand(sender: CommandSender, command: PluginCommand, label: String, args: Array<String>): Boolean
}

class PluginCommand(val name: String) {
    private var executor: CommandExecutor? = null

    fun setExecutor(executor: CommandExecutor) { this.executor = executor }
    /**
     * A false result is only returned here, while Bukkit then sends the command's usage message.
     */
    fun execute(sender: CommandSender, args: Array<String>) = executor?.onCommand(sender, this, name, args)
}

abstract class JavaPlugin {
    lateinit var server: Server
    lateinit var dataFolder: File
    val commands = mutableMapOf<String, PluginCommand>()

    fun getCommand(name: String) = commands[name]
    open fun onEnable() {}
    open fun onDisable() {}
}
