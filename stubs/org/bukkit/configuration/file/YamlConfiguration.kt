// Stand-in for the Bukkit API.
package org.bukkit.configuration.file

import java.io.File
import org.yaml.snakeyaml.Yaml

@Suppress("UNCHECKED_CAST")
class YamlConfiguration(private val map: MutableMap<String, Any?> = LinkedHashMap()) {
    fun set(path: String, value: Any?) {
        val keys = path.split(".")
        val section = keys.dropLast(1).fold(map) { m, key -> m.getOrPut(key) { LinkedHashMap<String, Any?>() } as MutableMap<String, Any?> }
        section[keys.last()] = value
    }

    fun get(path: String) = path.split(".").fold<String, Any?>(map) { m, key -> (m as? Map<*, *>)?.get(key) }
    fun getString(path: String) = get(path) as? String
    fun getDouble(path: String) = (get(path) as? Number)?.toDouble() ?: 0.0
    fun getConfigurationSection(path: String) = (get(path) as? MutableMap<String, Any?>)?.let(::YamlConfiguration)
    /**
     * Ignores deep and returns top-level keys only, while Bukkit adds nested paths when deep is
     * true.
     */
    fun getKeys(deep: Boolean) = map.keys
    fun save(file: File) = file.writeText(Yaml().dump(map))

    companion object {
        fun loadConfiguration(file: File) = YamlConfiguration(Yaml().load(file.readText()) ?: LinkedHashMap())
    }
}
