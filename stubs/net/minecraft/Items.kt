// Stand-in: plain Minecraft 1.21.1 item stacks and data components under their intermediary names.
// An ItemStack keeps its item id, count and the components set on it.
package net.minecraft

import com.mojang.brigadier.StringReader
import com.mojang.brigadier.exceptions.CommandSyntaxException
import java.util.Optional

/** ComponentType */
class class_9331<T>(val id: String) {
    override fun toString() = id
}

/** ItemStack */
class class_1799(private val item: class_1792?, private val count: Int = 1) {
    private val components = LinkedHashMap<class_9331<*>, Any>()

    fun method_7909(): class_1792 = item ?: class_1792(class_2960("minecraft", "air"))

    fun method_7947(): Int = count

    fun method_7960(): Boolean = item == null || count <= 0 || item.id.path == "air"

    @Suppress("UNCHECKED_CAST")
    fun <T> method_57379(type: class_9331<T>, value: T?): T? =
        (if (value == null) components.remove(type) else components.put(type, value)) as T?

    @Suppress("UNCHECKED_CAST")
    fun <T> method_57824(type: class_9331<T>): T? = components[type] as T?

    fun method_7972(): class_1799 = class_1799(item, count).also { it.components.putAll(components) }

    /** Stand-in only: how the console shows a stack. */
    fun describe(withComponents: Boolean): String {
        if (method_7960()) return "empty"
        val name = method_57824(class_9334.field_49631)?.let { " \"${it.string}\"" } ?: ""
        val lore = method_57824(class_9334.field_49632)?.let { " lore=${it.comp_2400().map { l -> l.string }}" } ?: ""
        val all = if (withComponents) " " + components.filterKeys { it != class_9334.field_49631 && it != class_9334.field_49632 } else ""
        return "${count}x ${method_7909()}$name$lore$all"
    }

    companion object {
        @JvmField
        val field_8037 = class_1799(null, 0)
    }
}

/** DataComponentTypes */
object class_9334 {
    @JvmField val field_49629 = class_9331<Int>("minecraft:damage")
    @JvmField val field_49630 = class_9331<class_9300>("minecraft:unbreakable")
    @JvmField val field_49631 = class_9331<class_2561>("minecraft:custom_name")
    @JvmField val field_49632 = class_9331<class_9290>("minecraft:lore")
    @JvmField val field_49633 = class_9331<class_9304>("minecraft:enchantments")
    @JvmField val field_49636 = class_9331<class_9285>("minecraft:attribute_modifiers")
    @JvmField val field_49637 = class_9331<class_9280>("minecraft:custom_model_data")
    @JvmField val field_49638 = class_9331<class_3902>("minecraft:hide_additional_tooltip")
    @JvmField val field_49641 = class_9331<Boolean>("minecraft:enchantment_glint_override")
    @JvmField val field_49606 = class_9331<class_9302>("minecraft:written_book_content")
    @JvmField val field_49653 = class_9331<class_9301>("minecraft:writable_book_content")
    @JvmField val field_50074 = class_9331<class_3902>("minecraft:hide_tooltip")
}

/** Unit */
enum class class_3902 { field_17274 }

/** CustomModelDataComponent */
data class class_9280(val value: Int)

/** UnbreakableComponent */
data class class_9300(val showInTooltip: Boolean)

/** LoreComponent */
data class class_9290(private val lines: List<class_2561>) {
    fun comp_2400(): List<class_2561> = lines
}

/** RawFilteredPair */
data class class_9262<T : Any>(val raw: T, val filtered: Optional<T>) {
    override fun toString() = raw.toString()

    companion object {
        @JvmStatic
        fun <T : Any> method_57137(raw: T): class_9262<T> = class_9262(raw, Optional.empty<T>())
    }
}

/** WrittenBookContentComponent */
data class class_9302(
    val title: class_9262<String>,
    val author: String,
    val generation: Int,
    val pages: List<class_9262<class_2561>>,
    val resolved: Boolean
)

/** WritableBookContentComponent */
data class class_9301(val pages: List<class_9262<String>>)

/** ItemEnchantmentsComponent, with its Builder */
data class class_9304(private val enchantments: Map<class_6880<class_1887>, Int>) {
    override fun toString() = enchantments.toString()

    class class_9305(base: class_9304) {
        private val enchantments = LinkedHashMap(base.enchantments)

        fun method_57550(enchantment: class_6880<class_1887>, level: Int) {
            if (level > 0) enchantments.merge(enchantment, minOf(level, 255), ::maxOf)
        }

        fun method_57549() = class_9304(LinkedHashMap(enchantments))
    }

    companion object {
        @JvmField
        val field_49385 = class_9304(emptyMap())
    }
}

/** AttributeModifierSlot */
enum class class_9274(private val yarn: String) {
    /**
     * Seven slot groups only; Minecraft also has hand, armor and body.
     */
    field_49216("any"), field_49217("mainhand"), field_49218("offhand"), field_49220("feet"),
    field_49221("legs"), field_49222("chest"), field_49223("head");

    override fun toString() = yarn
}

/** EntityAttributeModifier, with its Operation */
data class class_1322(val id: class_2960, val value: Double, val operation: class_1323) {
    enum class class_1323(private val yarn: String) {
        field_6328("add_value"), field_6330("add_multiplied_base"), field_6331("add_multiplied_total");

        override fun toString() = yarn
    }
}

/** AttributeModifiersComponent, with its Builder */
data class class_9285(val modifiers: List<Triple<class_6880<class_1320>, class_1322, class_9274>>) {
    class class_9286 {
        private val modifiers = mutableListOf<Triple<class_6880<class_1320>, class_1322, class_9274>>()

        fun method_57487(attribute: class_6880<class_1320>, modifier: class_1322, slot: class_9274): class_9286 {
            modifiers.add(Triple(attribute, modifier, slot))
            return this
        }

        fun method_57486() = class_9285(modifiers.toList())
    }

    companion object {
        @JvmStatic
        fun method_57480() = class_9286()
    }
}

/** ItemStackArgument: the item and the components written in brackets, kept as written */
class class_2290(private val item: class_1792, private val components: List<Pair<String, String>>) {
    /**
     * checkOverstack is ignored, where Minecraft throws for an amount above the item's stack size.
     * Each bracketed component is kept as its raw text under a new class_9331, so method_57824
     * with a class_9334 type does not find it.
     */
    fun method_9781(amount: Int, checkOverstack: Boolean): class_1799 = class_1799(item, amount).also { stack ->
        components.forEach { (name, value) -> stack.method_57379(class_9331<String>(class_2960.method_60654(name).toString()), value) }
    }
}

/** ItemStackArgumentType: reads `namespace:id[name=value,...]` */
class class_2287 private constructor(private val registryAccess: class_7157) {
    fun method_9778(reader: StringReader): class_2290 {
        val start = reader.cursor
        while (reader.canRead() && (reader.peek().isLetterOrDigit() || reader.peek() in ":_./-")) reader.skip()
        val id = reader.string.substring(start, reader.cursor)
        if (id.isEmpty()) throw CommandSyntaxException("Unknown item", reader.string, start)
        val components = mutableListOf<Pair<String, String>>()
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip()
            var depth = 0
            var part = StringBuilder()
            while (true) {
                if (!reader.canRead()) throw CommandSyntaxException("Expected ']'", reader.string, reader.cursor)
                val c = reader.peek()
                reader.skip()
                // Depth counts brackets and braces but not quotes, so a comma or `]` inside a
                // quoted value splits it, unlike Minecraft's parser.
                if (depth == 0 && (c == ',' || c == ']')) {
                    if (part.isNotBlank()) components.add(part.toString().substringBefore('=').trim() to part.toString().substringAfter('=').trim())
                    part = StringBuilder()
                    if (c == ']') break
                    continue
                }
                if (c == '{' || c == '[') depth++
                if (c == '}' || c == ']') depth--
                part.append(c)
            }
        }
        // Any id is accepted, as the registry makes an item for every id, where Minecraft throws
        // for an unknown item. An uppercase letter passes the scan above but makes method_60654
        // throw class_151 rather than a CommandSyntaxException.
        return class_2290(class_7923.field_41178.method_10223(class_2960.method_60654(id)), components)
    }

    companion object {
        @JvmStatic
        fun method_9776(registryAccess: class_7157) = class_2287(registryAccess)
    }
}
