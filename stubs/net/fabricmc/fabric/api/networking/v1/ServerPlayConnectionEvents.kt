// Stand-in: plain Fabric API ServerPlayConnectionEvents (JOIN, DISCONNECT) and PacketSender, fired by the console server.
package net.fabricmc.fabric.api.networking.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_3244
import net.minecraft.server.MinecraftServer

/**
 * Empty here, whereas Fabric's PacketSender declares methods for sending packets.
 */
interface PacketSender

object ServerPlayConnectionEvents {
    @JvmField
    val JOIN = Event<Join> { list -> Join { handler, sender, server -> list.forEach { it.onPlayReady(handler, sender, server) } } }

    @JvmField
    val DISCONNECT = Event<Disconnect> { list -> Disconnect { handler, server -> list.forEach { it.onPlayDisconnect(handler, server) } } }

    fun interface Join {
        fun onPlayReady(handler: class_3244, sender: PacketSender, server: MinecraftServer)
    }

    fun interface Disconnect {
        fun onPlayDisconnect(handler: class_3244, server: MinecraftServer)
    }
}
