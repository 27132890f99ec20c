// Stand-in: a small working replacement for Brigadier's CommandSyntaxException (own code, not Mojang's).
package com.mojang.brigadier.exceptions

class CommandSyntaxException(
    val rawMessage: String,
    val input: String? = null,
    val cursor: Int = -1
) : Exception(rawMessage) {
    override val message: String
        get() {
            if (input == null || cursor < 0) return rawMessage
            val at = cursor.coerceAtMost(input.length)
            // Unlike Brigadier, which puts "..." before text cut at ten characters, this stub adds
            // nothing.
            return "$rawMessage at position $at: ${input.substring(maxOf(0, at - 10), at)}<--[HERE]"
        }
}
