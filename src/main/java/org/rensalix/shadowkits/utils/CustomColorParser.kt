/*
 * Builds one text component from an `&`-coded string in a single pass. Plain characters collect in
 * a buffer. At each recognised code the buffer is first flushed as a child text with the style in
 * force, then the style for the text that follows is set.
 */
package org.rensalix.shadowkits.utils

import net.minecraft.class_124
import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_5250
import net.minecraft.class_5251

/**
 * Turns `&` codes into styled text: `&0`-`&9` and `&a`-`&f` colours, `&k`-`&o` formats, `&r` reset and
 * `&#RRGGBB` hex colours. A colour, like in vanilla, ends the formats before it.
 */
object CustomColorParser {

    private const val HEX_DIGITS = "0123456789abcdefABCDEF"

    fun processAllFormats(text: String): class_5250 {
        val root = class_2561.method_43473()
        val part = StringBuilder()
        var style = class_2583.field_24360

        fun flush() {
            // Skipping empty parts keeps codes in a row, such as `&l&o`, from adding empty
            // children.
            if (part.isEmpty()) return
            root.method_10852(class_2561.method_43470(part.toString()).method_10862(style))
            part.clear()
        }

        var i = 0
        while (i < text.length) {
            if (text[i] == '&' && i + 1 < text.length) {
                val code = text[i + 1].lowercaseChar()
                // Up to six characters after the code letter; near the end of the text it is
                // shorter, so a trailing `&#12` fails the length test and stays literal text.
                val hex = text.substring(i + 2, minOf(i + 8, text.length))
                val next = when {
                    code == '#' && hex.length == 6 && hex.all { it in HEX_DIGITS } ->
                        class_2583.field_24360.method_27703(class_5251.method_27717(hex.toInt(16)))
                    code in '0'..'9' || code in 'a'..'f' -> class_2583.field_24360.method_10977(class_124.method_544(code))
                    code == 'k' -> style.method_36141(true)
                    code == 'l' -> style.method_10982(true)
                    code == 'm' -> style.method_36140(true)
                    code == 'n' -> style.method_30938(true)
                    code == 'o' -> style.method_10978(true)
                    code == 'r' -> class_2583.field_24360
                    else -> null
                }
                // An unknown code like `&z`, or an `&` as the last character, falls through and is
                // kept as text.
                if (next != null) {
                    flush()
                    style = next
                    // Skips `&#` plus six digits (8 characters) or `&` plus one letter (2).
                    i += if (code == '#') 8 else 2
                    continue
                }
            }
            part.append(text[i])
            i++
        }
        flush()
        return root
    }
}
