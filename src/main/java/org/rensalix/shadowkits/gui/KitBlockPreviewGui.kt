/*
 * Builds and shows a preview screen for one kit from a BlockPreviewConfig. buildItems puts the
 * slot list together in a fixed order: fillers first, then the kit contents, then the close
 * button. openOrUpdate first passes that list to updateOpenGui so an open screen can be refreshed
 * in place. Only when that call returns false does it open a new screen, with a click handler that
 * watches the configured close slot.
 */
package org.rensalix.shadowkits.gui

import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_3222
import org.rensalix.shadowkits.config.BlockKitsConfig.BlockPreviewConfig
import org.rensalix.shadowkits.config.KitsConfig.ItemConfig
import org.rensalix.shadowkits.config.KitsConfig.KitConfig
import org.rensalix.shadowkits.kits.KitManager
import org.rensalix.shadowkits.utils.CustomColorParser
import org.rensalix.shadowkits.utils.GuiInteraction
import org.rensalix.shadowkits.utils.GuiItem
import org.rensalix.shadowkits.utils.openGui
import org.rensalix.shadowkits.utils.updateOpenGui

object KitBlockPreviewGui {
    private fun buildItems(player: class_3222, kit: KitConfig, cfg: BlockPreviewConfig): MutableList<GuiItem> {
        val items = mutableListOf<GuiItem>()
        // fillers
        if (cfg.fillersEnabled) {
            cfg.fillerSlots.forEach { slot ->
                val filler = KitManager.createItemStack(
                    ItemConfig(
                        material = cfg.fillItem,
                        customModelData = cfg.fillerCustomModelData,
                        displayname = cfg.fillerName
                    ), player, null
                )
                items.add(GuiItem(filler, slot))
            }
        }
        // preview contents in preview slots
        var idx = 0
        // One counter runs across both loops, so command display items take the preview slots left
        // after the kit items. With 3 preview slots, 2 items and 2 commands, the first command
        // gets the third slot and the second command is silently dropped.
        kit.items.forEach { item ->
            if (idx < cfg.previewSlots.size) {
                val stack = KitManager.createItemStack(item, player, kit.name)
                items.add(GuiItem(stack, cfg.previewSlots[idx++]))
            }
        }
        kit.commands.forEach { cmd ->
            if (idx < cfg.previewSlots.size) {
                val stack = KitManager.createItemStack(cmd.displayItem, player, kit.name)
                items.add(GuiItem(stack, cfg.previewSlots[idx++]))
            }
        }
        // close button
        val close = KitManager.createItemStack(
            ItemConfig(material = cfg.closeButton.material, customModelData = cfg.closeButton.customModelData, displayname = cfg.closeButton.name),
            player, null
        )
        items.add(GuiItem(close, cfg.closeButton.slot))
        return items
    }

    fun openOrUpdate(player: class_3222, kit: KitConfig, cfg: BlockPreviewConfig) {
        val title: class_2561 = CustomColorParser.processAllFormats(cfg.title.replace("%kit%", kit.name))
            .method_10862(class_2583.field_24360.method_10978(false))
        val items = buildItems(player, kit, cfg)
        // A true result means the open screen took the new items and nothing more is done here, so
        // the title built above is only used when a new screen opens.
        val updated = updateOpenGui(player, items, cfg.size)
        if (!updated) {
            val handlerType = GuiTypes.fromSize(cfg.size)
            openGui(player, title, items, cfg.size, handlerType, object : GuiInteraction {
                override fun onItemClick(slot: Int, player: class_3222, rightClick: Boolean) {
                    // Only the configured close slot reacts to clicks; clicks on preview contents
                    // and fillers do nothing in this handler.
                    if (slot == cfg.closeButton.slot) {
                        player.method_7346()
                    }
                }
                override fun onGuiClose(player: class_3222) {}
            })
        }
    }
}
