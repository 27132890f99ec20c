// Stand-in: plain Fabric API ServerLifecycleEvents (SERVER_STARTED, SERVER_STOPPING), fired by the console server.
package net.fabricmc.fabric.api.event.lifecycle.v1

import net.fabricmc.fabric.api.event.Event
import net.minecraft.server.MinecraftServer

/**
 * Fabric's SERVER_STARTING and SERVER_STOPPED events are absent from this stub.
 */
object ServerLifecycleEvents {
    @JvmField
    val SERVER_STARTED = Event<ServerStarted> { list -> ServerStarted { server -> list.forEach { it.onServerStarted(server) } } }

    @JvmField
    val SERVER_STOPPING = Event<ServerStopping> { list -> ServerStopping { server -> list.forEach { it.onServerStopping(server) } } }

    fun interface ServerStarted {
        fun onServerStarted(server: MinecraftServer)
    }

    fun interface ServerStopping {
        fun onServerStopping(server: MinecraftServer)
    }
}
