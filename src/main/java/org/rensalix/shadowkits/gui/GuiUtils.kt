/*
 * Builds display items for a GUI from plain options and turns slot expressions into slot indexes.
 * makeButton and makeFiller copy every field of a Button or Filler into makeItem. makeItem creates
 * the item from the material string, passes the name and lore through CustomColorParser, and
 * applies one value per enabled option. parseSlots is independent of the item builders and keeps
 * no state.
 */
package org.rensalix.shadowkits.gui

import net.minecraft.class_1799
import net.minecraft.class_2583
import net.minecraft.class_2960
import net.minecraft.class_3902
import net.minecraft.class_7923
import net.minecraft.class_9280
import net.minecraft.class_9290
import net.minecraft.class_9334
import org.rensalix.shadowkits.utils.CustomColorParser

object GuiUtils {
    fun makeItem(
        material: String,
        name: String,
        lore: List<String> = emptyList(),
        modelData: Int? = null,
        glow: Boolean = false,
        hideAdditionalTooltip: Boolean = true,
        hideTooltip: Boolean = false
    ): class_1799 {
        val item = class_1799(class_7923.field_41178.method_10223(class_2960.method_60654(material)))

        // Process name with full formatting support
        val processedName = CustomColorParser.processAllFormats(name)
        // The name gets the same style call as each lore line, so both render alike.
        item.method_57379(class_9334.field_49631, processedName.method_10862(class_2583.field_24360.method_10978(false)))

        // Process lore with full formatting support
        if (lore.isNotEmpty()) {
            val processedLore = lore.map { line ->
                CustomColorParser.processAllFormats(line)
                    .method_10862(class_2583.field_24360.method_10978(false))
            }
            item.method_57379(class_9334.field_49632, class_9290(processedLore))
        }

        // Each optional value below is applied only when set; null or false leaves the item
        // untouched.
        if (modelData != null) {
            item.method_57379(class_9334.field_49637, class_9280(modelData))
        }
        if (glow) {
            item.method_57379(class_9334.field_49641, true)
        }
        if (hideAdditionalTooltip) {
            item.method_57379(class_9334.field_49638, class_3902.field_17274)
        }
        if (hideTooltip) {
            item.method_57379(class_9334.field_50074, class_3902.field_17274)
        }

        return item
    }

    fun makeButton(b: Button): class_1799 =
        makeItem(
            material = b.icon,
            name = b.name,
            lore = b.lore,
            modelData = b.modelData,
            glow = b.glow,
            hideAdditionalTooltip = b.hideAdditionalTooltip,
            hideTooltip = b.hideTooltip
        )

    fun makeFiller(f: Filler): class_1799 =
        makeItem(
            material = f.icon,
            name = f.name,
            lore = f.lore,
            modelData = f.modelData,
            glow = f.glow,
            hideAdditionalTooltip = f.hideAdditionalTooltip,
            hideTooltip = f.hideTooltip
        )

    // Parse "9,10,11" or "9-11" or "0..8" or "0,2,4..6"
    fun parseSlots(exprs: List<String>, size: Int): List<Int> {
        // A set drops duplicates from overlapping expressions, and its insertion order is the
        // order returned.
        val out = mutableSetOf<Int>()
        exprs.forEach { expr ->
            expr.split(',', ';', ' ').map { it.trim() }.filter { it.isNotEmpty() }.forEach { part ->
                val range = part.split("..", "-")
                if (range.size == 2) {
                    val a = range[0].toIntOrNull()
                    val b = range[1].toIntOrNull()
                    // A negative bound such as "-3" splits into an empty piece and "3", so it is
                    // ignored.
                    if (a != null && b != null) {
                        // Bounds may come in either order and are clamped to 0..size-1. With size
                        // 9, "12-5" adds 5 through 8.
                        val start = maxOf(0, minOf(a, b))
                        val end = minOf(size - 1, maxOf(a, b))
                        for (i in start..end) out.add(i)
                    }
                } else {
                    val n = part.toIntOrNull()
                    // Numbers outside the slot range are skipped silently.
                    if (n != null && n in 0 until size) out.add(n)
                }
            }
        }
        return out.toList()
    }
}
