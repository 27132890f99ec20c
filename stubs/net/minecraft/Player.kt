// Stand-in: plain Minecraft 1.21.1 players under their intermediary names. A player has a name, an offline UUID,
// a permission level (op or not) and a 36-slot inventory; messages and sounds are printed as `[Name] ...`.
package net.minecraft

import java.util.OptionalInt
import java.util.UUID
import net.minecraft.server.MinecraftServer

/** DefaultedList */
class class_2371<E>(size: Int, defaultValue: E) : java.util.AbstractList<E>() {
    private val items = MutableList(size) { defaultValue }

    override val size get() = items.size

    override fun get(index: Int) = items[index]

    override fun set(index: Int, element: E): E = items.set(index, element)
}

/** PlayerInventory */
class class_1661 {
    @JvmField
    val field_7547 = class_2371(36, class_1799.field_8037)

    /** Puts the stack into the first free slot. */
    fun method_7394(stack: class_1799): Boolean {
        if (stack.method_7960()) return false
        val free = field_7547.indexOfFirst { it.method_7960() }
        if (free < 0) return false
        field_7547[free] = stack
        return true
    }
}

/** PlayerEntity */
open class class_1657(protected val name: String) {
    private val inventory = class_1661()
    private var syncId = 0

    @JvmField
    val field_7498: class_1703 = class_1723()

    @JvmField
    var field_7512: class_1703 = field_7498

    fun method_5477(): class_2561 = class_2561.method_43470(name)

    fun method_5667(): UUID = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray(Charsets.UTF_8))

    fun method_31548() = inventory

    fun method_7353(message: class_2561, overlay: Boolean) = println("[$name] ${message.string}")

    fun method_17356(sound: class_3414, category: class_3419, volume: Float, pitch: Float) =
        println("[$name] sound ${sound.method_14833()} volume $volume pitch $pitch")

    /** Closes the open screen, then opens the new one and prints its title and slots. */
    fun method_17355(factory: class_3908?): OptionalInt {
        if (factory == null) return OptionalInt.empty()
        if (field_7512 !== field_7498) method_7346()
        syncId = syncId % 100 + 1
        val handler = factory.createMenu(syncId, inventory, this) ?: return OptionalInt.empty()
        field_7512 = handler
        println("[$name] screen opened: \"${factory.method_5476().string}\"")
        handler.owner = name
        handler.method_7623()
        return OptionalInt.of(syncId)
    }

    fun method_7346() {
        val handler = field_7512
        if (handler === field_7498) return
        field_7512 = field_7498
        println("[$name] screen closed")
        handler.method_7595(this)
    }
}

/** ServerPlayerEntity */
class class_3222(@JvmField val field_13995: MinecraftServer, name: String, private val op: Boolean) : class_1657(name) {
    /** Stand-in only: the block this player was told to look at. */
    var lookingAt: class_2338? = null

    fun method_5671() = class_2168(field_13995, this, if (op) 4 else 0, name)

    fun method_37908(): class_1937 = field_13995.method_30002()

    fun method_5745(maxDistance: Double, tickDelta: Float, includeFluids: Boolean): class_239 =
        lookingAt?.let { class_3965(false, it) } ?: class_3965(true, class_2338(0, 0, 0))
}

/** ServerPlayNetworkHandler */
class class_3244(@JvmField val field_14140: class_3222)

/** PlayerManager */
class class_3324 {
    private val players = mutableListOf<class_3222>()

    fun method_14566(name: String): class_3222? = players.firstOrNull { it.method_5477().string.equals(name, ignoreCase = true) }

    fun method_14571(): List<class_3222> = players

    fun method_14570(player: class_3222) {
        players.add(player)
    }

    fun method_14611(player: class_3222) {
        players.remove(player)
    }
}
