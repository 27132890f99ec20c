// Stand-in: a small working replacement for Brigadier's argument types (own code, not Mojang's).
package com.mojang.brigadier.arguments

import com.mojang.brigadier.StringReader
import com.mojang.brigadier.context.CommandContext

fun interface ArgumentType<T> {
    fun parse(reader: StringReader): T
}

/** One word of `0-9 A-Z a-z _ - . +`, or a quoted string. */
class StringArgumentType private constructor() : ArgumentType<String> {
    override fun parse(reader: StringReader): String = reader.readString()

    companion object {
        fun string(): StringArgumentType = StringArgumentType()

        fun getString(context: CommandContext<*>, name: String): String = context.getArgument(name, String::class.java)
    }
}
