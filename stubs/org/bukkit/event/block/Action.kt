// Stand-in for the Bukkit API.
package org.bukkit.event.block

/**
 * Only one action, unlike Bukkit.
 */
enum class Action { RIGHT_CLICK_BLOCK }
