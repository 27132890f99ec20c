// Stand-in: a small working replacement for Brigadier's CommandContext (own code, not Mojang's).
package com.mojang.brigadier.context

class CommandContext<S>(val source: S, val input: String, private val arguments: Map<String, Any>) {
    fun <V> getArgument(name: String, clazz: Class<V>): V =
        clazz.cast(arguments[name] ?: throw IllegalArgumentException("No such argument '$name' exists on this command"))
}
