/*
 * Holds a sound id with its volume and pitch, both 1.0 by default.
 */
package org.rensalix.shadowkits.gui

data class GuiSound(
    val id: String = "minecraft:block.chest.open",
    val volume: Float = 1.0f,
    val pitch: Float = 1.0f
)
