package org.rensalix.shadowkits.gui

data class Button(
    val slot: Int,
    val icon: String,
    val name: String,
    val lore: List<String> = emptyList(),
    val modelData: Int? = null,
    val glow: Boolean = false,
    val hideAdditionalTooltip: Boolean = true,
    val hideTooltip: Boolean = false
)
