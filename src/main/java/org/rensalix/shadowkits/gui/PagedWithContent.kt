/*
 * Layout settings for a paged GUI: its title, its size, optional filler items, next, previous and
 * close buttons, and slot specs for its content.
 */
package org.rensalix.shadowkits.gui

data class PagedWithContent(
    val title: String = "&6Select a Kit",
    val size: Int = 54,
    val fillersEnabled: Boolean = true,
    val fillers: MutableList<Filler> = mutableListOf(),
    val nextPageButton: Button? = null,
    val prevPageButton: Button? = null,
    val closeButton: Button? = null,
    val contentSlots: List<String> = emptyList(),
    val sounds: MainGuiSounds = MainGuiSounds()
)
