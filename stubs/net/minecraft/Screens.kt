// Stand-in: plain Minecraft 1.21.1 screen handlers and inventories under their intermediary names.
// A generic container prints the slots that changed since it last printed when its contents are synced.
package net.minecraft

/** ScreenHandlerType */
class class_3917<T : class_1703> private constructor(val rows: Int) {
    companion object {
        @JvmField val field_18664 = class_3917<class_1707>(1)
        @JvmField val field_18665 = class_3917<class_1707>(2)
        @JvmField val field_17326 = class_3917<class_1707>(3)
        @JvmField val field_18666 = class_3917<class_1707>(4)
        @JvmField val field_18667 = class_3917<class_1707>(5)
        @JvmField val field_17327 = class_3917<class_1707>(6)
    }
}

/** SlotActionType */
enum class class_1713 { field_7790, field_7794, field_7791, field_7796, field_7795, field_7789, field_7793 }

/** Inventory */
interface class_1263 {
    fun method_5439(): Int
    fun method_5438(slot: Int): class_1799
    fun method_5447(slot: Int, stack: class_1799)
    fun method_5448()
}

/** SimpleInventory */
class class_1277(size: Int) : class_1263 {
    private val stacks = class_2371(size, class_1799.field_8037)

    override fun method_5439() = stacks.size
    override fun method_5438(slot: Int) = stacks[slot]
    /**
     * Stores the stack as given, unlike Minecraft's SimpleInventory, which also caps the stack's
     * count to its limit and marks the inventory dirty.
     */
    override fun method_5447(slot: Int, stack: class_1799) {
        stacks[slot] = stack
    }
    override fun method_5448() {
        stacks.indices.forEach { stacks[it] = class_1799.field_8037 }
    }
}

/** ScreenHandler */
abstract class class_1703(private val type: class_3917<*>?, @JvmField val field_7763: Int) {
    /** Stand-in only: the name of the player this screen was opened for, for printing. */
    var owner: String = ""

    /**
     * The body is empty here, so clicks move nothing, while Minecraft's version moves stacks
     * between the slots and the cursor.
     */
    open fun method_7593(slotIndex: Int, button: Int, actionType: class_1713, player: class_1657) {}

    abstract fun method_7601(player: class_1657, slot: Int): class_1799

    abstract fun method_7597(player: class_1657): Boolean

    open fun method_7595(player: class_1657) {}

    open fun method_7623() {}
}

/** PlayerScreenHandler */
class class_1723 : class_1703(null, 0) {
    override fun method_7601(player: class_1657, slot: Int) = class_1799.field_8037
    override fun method_7597(player: class_1657) = true
}

/** GenericContainerScreenHandler */
open class class_1707(
    type: class_3917<*>,
    syncId: Int,
    playerInventory: class_1661,
    private val inventory: class_1263,
    private val rows: Int
) : class_1703(type, syncId) {
    private val shown = mutableMapOf<Int, String>()

    fun method_7629() = inventory

    /**
     * Always gives an empty stack here, while Minecraft's version moves the stack between the
     * container and the player's inventory.
     */
    override fun method_7601(player: class_1657, slot: Int) = class_1799.field_8037

    override fun method_7597(player: class_1657) = true

    /** Prints each slot whose stack changed since the last print. */
    override fun method_7623() {
        for (slot in 0 until inventory.method_5439()) {
            val now = inventory.method_5438(slot).describe(false)
            if ((shown[slot] ?: "empty") != now) println("[$owner]   slot $slot: $now")
            shown[slot] = now
        }
    }
}

/** ScreenHandlerFactory */
fun interface class_1270 {
    fun createMenu(syncId: Int, playerInventory: class_1661, player: class_1657): class_1703?
}

/** NamedScreenHandlerFactory */
interface class_3908 : class_1270 {
    fun method_5476(): class_2561
}

/** SimpleNamedScreenHandlerFactory */
class class_747(private val baseFactory: class_1270, private val name: class_2561) : class_3908 {
    override fun createMenu(syncId: Int, playerInventory: class_1661, player: class_1657) =
        baseFactory.createMenu(syncId, playerInventory, player)

    override fun method_5476() = name
}
