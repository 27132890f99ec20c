/*
 * Holds settings for a menu button; slot 49 is the middle of the bottom row in a 54-slot menu.
 */
package org.rensalix.shadowkits.gui

data class Button(
    val slot: Int = 49,
    val icon: String = "minecraft:barrier",
    val name: String = "&cClose",
    val lore: List<String> = emptyList(),
    val modelData: Int? = null,
    val glow: Boolean = false,
    val hideAdditionalTooltip: Boolean = true,
    val hideTooltip: Boolean = false
)
