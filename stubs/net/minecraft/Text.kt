// Stand-in: plain Minecraft 1.21.1 text classes under their intermediary names (Text, MutableText, Style, TextColor, Formatting):
// a text keeps its content, siblings and style; its string is the plain text.
package net.minecraft

import com.mojang.brigadier.Message

/** Text */
interface class_2561 : Message {
    fun method_10866(): class_2583

    fun method_10855(): List<class_2561>

    companion object {
        @JvmStatic
        fun method_43470(string: String): class_5250 = class_5250(string)

        @JvmStatic
        fun method_43473(): class_5250 = class_5250("")
    }
}

/** MutableText */
class class_5250(private val content: String) : class_2561 {
    private var style = class_2583.field_24360
    private val siblings = mutableListOf<class_2561>()

    override val string: String get() = content + siblings.joinToString("") { it.string }

    override fun method_10866(): class_2583 = style

    override fun method_10855(): List<class_2561> = siblings

    fun method_10852(text: class_2561): class_5250 {
        siblings.add(text)
        return this
    }

    fun method_10862(style: class_2583): class_5250 {
        this.style = style
        return this
    }

    /**
     * Gives only the plain string here, while Minecraft's MutableText also prints its content,
     * style and siblings.
     */
    override fun toString(): String = string
}

/** Style */
data class class_2583(
    private val color: class_5251? = null,
    private val bold: Boolean? = null,
    private val italic: Boolean? = null,
    private val underlined: Boolean? = null,
    private val strikethrough: Boolean? = null,
    private val obfuscated: Boolean? = null
) {
    fun method_27703(color: class_5251?) = copy(color = color)
    fun method_10977(color: class_124?) = copy(color = color?.let { class_5251.method_27718(it) })
    fun method_10982(bold: Boolean?) = copy(bold = bold)
    fun method_10978(italic: Boolean?) = copy(italic = italic)
    fun method_30938(underline: Boolean?) = copy(underlined = underline)
    fun method_36140(strikethrough: Boolean?) = copy(strikethrough = strikethrough)
    fun method_36141(obfuscated: Boolean?) = copy(obfuscated = obfuscated)

    companion object {
        @JvmField
        val field_24360 = class_2583()
    }
}

/** TextColor */
data class class_5251(private val rgb: Int) {
    fun method_27716(): Int = rgb

    companion object {
        @JvmStatic
        fun method_27717(rgb: Int) = class_5251(rgb and 0xFFFFFF)

        @JvmStatic
        fun method_27718(formatting: class_124): class_5251? = formatting.colorValue?.let { class_5251(it) }
    }
}

/** Formatting */
enum class class_124(val code: Char, val colorValue: Int?) {
    field_1074('0', 0x000000), field_1058('1', 0x0000AA), field_1077('2', 0x00AA00), field_1062('3', 0x00AAAA),
    field_1079('4', 0xAA0000), field_1064('5', 0xAA00AA), field_1065('6', 0xFFAA00), field_1080('7', 0xAAAAAA),
    field_1063('8', 0x555555), field_1078('9', 0x5555FF), field_1060('a', 0x55FF55), field_1075('b', 0x55FFFF),
    field_1061('c', 0xFF5555), field_1076('d', 0xFF55FF), field_1054('e', 0xFFFF55), field_1068('f', 0xFFFFFF),
    field_1051('k', null), field_1067('l', null), field_1055('m', null), field_1073('n', null), field_1056('o', null),
    field_1070('r', null);

    companion object {
        @JvmStatic
        fun method_544(code: Char): class_124? = entries.firstOrNull { it.code == code.lowercaseChar() }
    }
}
