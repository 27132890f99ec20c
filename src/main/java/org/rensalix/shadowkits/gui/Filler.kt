/*
 * Holds settings for decorative filler icons; the slots strings are turned into slot numbers by
 * GuiUtils.parseSlots and default to none.
 */
package org.rensalix.shadowkits.gui

data class Filler(
    val name: String = " ",
    val lore: List<String> = emptyList(),
    val icon: String = "minecraft:gray_stained_glass_pane",
    val slots: List<String> = emptyList(),
    val modelData: Int? = null,
    val glow: Boolean = false,
    val hideAdditionalTooltip: Boolean = true,
    val hideTooltip: Boolean = false
)
