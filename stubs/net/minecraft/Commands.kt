// Stand-in: plain Minecraft 1.21.1 command source and command manager under their intermediary names.
// executeWithPrefix only prints the command line it was handed: vanilla commands (give, effect, say) are not rebuilt.
package net.minecraft

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.builder.RequiredArgumentBuilder
import java.util.function.Supplier
import net.minecraft.server.MinecraftServer

/** ServerCommandSource: the console (level 4, no player) or a player */
class class_2168(
    private val server: MinecraftServer,
    private val player: class_3222?,
    private val level: Int,
    private val name: String
) {
    fun method_9211() = server

    fun method_44023(): class_3222? = player

    fun method_9259(level: Int) = this.level >= level

    fun method_9213(message: class_2561) = println("[$name] ${message.string}")

    fun method_9226(feedback: Supplier<class_2561>, broadcastToOps: Boolean) = println("[$name] ${feedback.get().string}")
}

/** CommandManager */
class class_2170 {
    private val dispatcher = CommandDispatcher<class_2168>()

    fun method_9235() = dispatcher

    fun method_44252(source: class_2168, command: String) = println("[Server] command: /${command.removePrefix("/")}")

    /** RegistrationEnvironment */
    enum class class_5364 { field_25419, field_25420, field_25421 }

    companion object {
        @JvmStatic
        fun method_9247(literal: String) = LiteralArgumentBuilder.literal<class_2168>(literal)

        @JvmStatic
        fun <T> method_9244(name: String, type: ArgumentType<T>) = RequiredArgumentBuilder.argument<class_2168, T>(name, type)
    }
}
