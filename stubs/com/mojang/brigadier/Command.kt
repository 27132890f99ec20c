// Stand-in: a small working replacement for Brigadier's Command (own code, not Mojang's).
package com.mojang.brigadier

import com.mojang.brigadier.context.CommandContext

fun interface Command<S> {
    fun run(context: CommandContext<S>): Int
}
