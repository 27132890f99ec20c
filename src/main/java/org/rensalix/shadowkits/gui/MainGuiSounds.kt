/*
 * Default sound settings for the main GUI: opening, closing, preview and claim, each given as a
 * sound id.
 */
package org.rensalix.shadowkits.gui

data class MainGuiSounds(
    val open: GuiSound = GuiSound("minecraft:block.chest.open"),
    val close: GuiSound = GuiSound("minecraft:block.chest.close"),
    val preview: GuiSound = GuiSound("minecraft:block.chest.open"),
    val claim: GuiSound = GuiSound("minecraft:entity.experience_orb.pickup")
)
