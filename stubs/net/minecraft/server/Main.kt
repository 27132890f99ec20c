// Stand-in: a short console server, the start of the mod outside Minecraft. It loads the `main` entrypoint of
// fabric.mod.json, fires CommandRegistrationCallback and SERVER_STARTED, then takes one line at a time from standard
// input (see README.md); `stop` or the end of the input fires SERVER_STOPPING.
// Arguments `--no-impactor` / `--no-beconomy` start it without that economy mod.
@file:JvmName("Main")

package net.minecraft.server

import com.google.gson.JsonParser
import com.mojang.brigadier.exceptions.CommandSyntaxException
import java.math.BigDecimal
import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.event.player.AttackBlockCallback
import net.fabricmc.fabric.api.event.player.UseBlockCallback
import net.fabricmc.fabric.api.networking.v1.PacketSender
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents
import net.impactdev.impactor.api.economy.EconomyService
import net.minecraft.class_1268
import net.minecraft.class_1713
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2338
import net.minecraft.class_2350
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_3244
import net.minecraft.class_3965
import net.minecraft.class_7157
import net.minecraft.class_7701
import org.rensalix.beconomy.api.BEconomy
import org.rensalix.beconomy.api.EconomyAPI
import kotlin.system.exitProcess

/**
 * Unlike Minecraft's server Main, this reads no server.properties or eula.txt and runs every step,
 * the console loop included, on the calling thread.
 */
fun main(args: Array<String>) {
    if ("--no-impactor" !in args) EconomyService.load()
    if ("--no-beconomy" !in args) BEconomy.init(EconomyAPI())
    val server = MinecraftServer()
    val mod = JsonParser.parseString(MinecraftServer::class.java.getResource("/fabric.mod.json")!!.readText()).asJsonObject
    // Builds each class with its no-argument constructor, unlike Fabric Loader, which also
    // supports language adapters and reads the entrypoints of every mod.
    mod.getAsJsonObject("entrypoints").getAsJsonArray("main").forEach {
        (Class.forName(it.asString).getDeclaredConstructor().newInstance() as ModInitializer).onInitialize()
    }
    val dispatcher = server.method_3734().method_9235()
    val access = class_7157.method_46722(server.method_30611(), class_7701.field_40182)
    CommandRegistrationCallback.EVENT.invoker().register(dispatcher, access, class_2170.class_5364.field_25420)
    ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(server)
    println("[Server] Done: ${mod["id"].asString} loaded")

    while (true) {
        val line = readlnOrNull()?.trimStart() ?: break
        server.runTasks()
        if (line.isEmpty() || line.startsWith("#")) continue
        if (line == "stop") break
        handle(server, line)
        server.runTasks()
    }
    ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server)
    println("[Server] Stopped")
    exitProcess(0)
}

/** Runs a command as [source]; a command that fails sends Brigadier's error, or the game's "command.failed", to the source. */
private fun run(source: class_2168, command: String, server: MinecraftServer) {
    try {
        server.method_3734().method_9235().execute(command.removePrefix("/"), source)
    } catch (e: CommandSyntaxException) {
        // Sends Brigadier's whole message, position context included, as one line, while Minecraft
        // sends the raw message and then a separate context line.
        source.method_9213(class_2561.method_43470(e.message))
    } catch (e: Exception) {
        source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command"))
    }
}

private fun handle(server: MinecraftServer, line: String) {
    val words = line.split(Regex("\\s+"))
    val players = server.method_3760()
    when {
        words[0] == "wait" -> server.runTasks(System.currentTimeMillis() + (words[1].toDouble() * 1000).toLong())
        words[0] == "join" -> {
            val player = class_3222(server, words[1], words.getOrNull(2) == "op")
            players.method_14570(player)
            println("[Server] ${words[1]} joined the game")
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(class_3244(player), object : PacketSender {}, server)
        }
        line.startsWith("/") -> run(server.method_3739(), line, server)
        else -> {
            val player = players.method_14566(words[0]) ?: return println("[Server] no player ${words[0]}")
            val rest = line.substringAfter(' ', "")
            fun pos() = class_2338(words[2].toInt(), words[3].toInt(), words[4].toInt())
            when (words.getOrNull(1)) {
                "tab" -> {
                    val suggestions = server.method_3734().method_9235()
                        .getCompletionSuggestions(rest.substringAfter("tab ").removePrefix("/"), player.method_5671()).get()
                    println("[${words[0]}] suggestions: ${suggestions.list.joinToString(", ")}")
                }
                "look" -> player.lookingAt = pos()
                "use" -> println("[Server] use -> " + UseBlockCallback.EVENT.invoker()
                    .interact(player, player.method_37908(), class_1268.field_5808, class_3965(false, pos())))
                "attack" -> println("[Server] attack -> " + AttackBlockCallback.EVENT.invoker()
                    .interact(player, player.method_37908(), class_1268.field_5808, pos(), class_2350.field_11036))
                "click" -> player.field_7512.method_7593(words[2].toInt(), if (words.getOrNull(3) == "right") 1 else 0, class_1713.field_7790, player)
                "close" -> player.method_7346()
                "inv" -> player.method_31548().field_7547.forEachIndexed { slot, stack ->
                    if (!stack.method_7960()) println("[${words[0]}] inv $slot: ${stack.describe(true)}")
                }
                "money" -> {
                    val amount = BigDecimal(words[3])
                    if (words[2] == "impactor") {
                        val economy = EconomyService.instance()
                        economy.account(economy.currencies().primary(), player.method_5667()).join().set(amount)
                    } else {
                        BEconomy.getAPI().setBalance(player.method_5667(), BEconomy.getAPI().getCurrencyTypeOrFallback(""), amount)
                    }
                    println("[Server] ${words[0]} has $amount on ${words[2]}")
                }
                "leave" -> {
                    player.method_7346()
                    ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(class_3244(player), server)
                    players.method_14611(player)
                    println("[Server] ${words[0]} left the game")
                }
                else -> if (rest.startsWith("/")) run(player.method_5671(), rest, server) else println("[Server] unknown input: $line")
            }
        }
    }
}
