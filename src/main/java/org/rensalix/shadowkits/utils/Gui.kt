/*
 * Shows a server-side chest screen filled from a list of GuiItem and passes its clicks and its
 * closing to a GuiInteraction. openGui builds a fresh inventory of the given size, fills it and
 * opens a handler around it. updateOpenGui later refills that same inventory in place when the
 * player's open screen is such a handler of the same size, then sends the changes. Because handler
 * and inventory are the same objects, a refill needs no new screen.
 */
package org.rensalix.shadowkits.utils

import net.minecraft.class_1277
import net.minecraft.class_1657
import net.minecraft.class_1661
import net.minecraft.class_1707
import net.minecraft.class_1713
import net.minecraft.class_1799
import net.minecraft.class_2561
import net.minecraft.class_3222
import net.minecraft.class_3917
import net.minecraft.class_747

data class GuiItem(val stack: class_1799, val slot: Int)

interface GuiInteraction {
    fun onItemClick(slot: Int, player: class_3222, rightClick: Boolean)
    fun onGuiClose(player: class_3222)
}

/** A chest container from which no item can be taken: clicks on its own slots and its closing go to [interaction]. */
private class GuiScreenHandler(
    type: class_3917<*>,
    syncId: Int,
    playerInventory: class_1661,
    val inventory: class_1277,
    private val interaction: GuiInteraction
) : class_1707(type, syncId, playerInventory, inventory, inventory.method_5439() / 9) {

    override fun method_7593(slotIndex: Int, button: Int, actionType: class_1713, player: class_1657) {
        // Slots of the player's own inventory lie past the chest's size and are ignored; button 1
        // counts as a right click.
        if (slotIndex in 0 until inventory.method_5439()) interaction.onItemClick(slotIndex, player as class_3222, button == 1)
    }

    override fun method_7601(player: class_1657, slot: Int): class_1799 = class_1799.field_8037

    override fun method_7595(player: class_1657) {
        super.method_7595(player)
        interaction.onGuiClose(player as class_3222)
    }
}

private fun fill(inventory: class_1277, items: List<GuiItem>) {
    inventory.method_5448()
    // Clearing first leaves slots missing from items empty; a slot outside 0 until size is
    // skipped, and a later item for the same slot replaces an earlier one.
    items.forEach { if (it.slot in 0 until inventory.method_5439()) inventory.method_5447(it.slot, it.stack) }
}

fun openGui(
    player: class_3222,
    title: class_2561,
    items: List<GuiItem>,
    size: Int,
    screenHandlerType: class_3917<*>,
    interaction: GuiInteraction
) {
    // The handler gets size / 9 rows, so 27 gives three rows.
    val inventory = class_1277(size)
    fill(inventory, items)
    player.method_17355(class_747({ syncId, playerInventory, _ ->
        GuiScreenHandler(screenHandlerType, syncId, playerInventory, inventory, interaction)
    }, title))
}

/** Replaces the items of the player's open [openGui] container of [size] slots; false when there is none. */
fun updateOpenGui(player: class_3222, items: List<GuiItem>, size: Int): Boolean {
    val handler = player.field_7512 as? GuiScreenHandler ?: return false
    if (handler.inventory.method_5439() != size) return false
    fill(handler.inventory, items)
    handler.method_7623()
    return true
}
