/*
 * Shows the kit preview screen using the template returned by
 * PrivewGUIConfig.ensureTemplateFromOld, which is fetched again on every call. buildPreviewItems
 * produces fillers, kit contents and the close button, in that order. openKitPreview first offers
 * this list to updateOpenGui and returns early if the open screen was refreshed. Otherwise it
 * builds the title and opens a new screen whose close button leads back to MainGUI.
 */
package org.rensalix.shadowkits.gui

import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_3222
import org.rensalix.shadowkits.config.KitsConfig
import org.rensalix.shadowkits.config.KitsConfig.ItemConfig
import org.rensalix.shadowkits.config.KitsConfig.KitConfig
import org.rensalix.shadowkits.gui.PrivewGUIConfig.OldPreviewMenuConfig as PreviewMenuConfig
import org.rensalix.shadowkits.kits.KitManager
import org.rensalix.shadowkits.utils.CustomColorParser
import org.rensalix.shadowkits.utils.GuiInteraction
import org.rensalix.shadowkits.utils.GuiItem
import org.rensalix.shadowkits.utils.openGui
import org.rensalix.shadowkits.utils.updateOpenGui

object KitPreviewGui {
    private fun buildPreviewItems(
        player: class_3222,
        kit: KitConfig,
        cfg: PreviewMenuConfig
    ): MutableList<GuiItem> {
        val items = mutableListOf<GuiItem>()

        if (cfg.fillersEnabled) {
            // Filler slots outside 0 until size are skipped, so with size 27 a configured slot 27
            // gets no item. Preview slots and the close slot are not checked this way.
            cfg.fillerSlots.forEach { slot ->
                if (slot in 0 until cfg.size) {
                    val fillerItem = KitManager.createItemStack(
                        ItemConfig(
                            material = cfg.fillItem,
                            customModelData = cfg.fillerCustomModelData,
                            displayname = cfg.fillerName
                        ),
                        player,
                        null
                    )
                    items.add(GuiItem(fillerItem, slot))
                }
            }
        }

        // contentIdx is shared by the item loop and the command loop, so commands fill the preview
        // slots left after the kit items, and whatever exceeds previewSlots is not shown.
        var contentIdx = 0

        kit.items.forEach { item ->
            if (contentIdx < cfg.previewSlots.size) {
                val itemStack = KitManager.createItemStack(item, player, kit.name)
                items.add(GuiItem(itemStack, cfg.previewSlots[contentIdx++]))
            }
        }

        kit.commands.forEach { cmd ->
            if (contentIdx < cfg.previewSlots.size) {
                val itemStack = KitManager.createItemStack(cmd.displayItem, player, kit.name)
                items.add(GuiItem(itemStack, cfg.previewSlots[contentIdx++]))
            }
        }

        val closeButton = KitManager.createItemStack(
            ItemConfig(
                material = cfg.closeButton.material,
                customModelData = cfg.closeButton.customModelData,
                displayname = cfg.closeButton.name
            ),
            player,
            null
        )
        items.add(GuiItem(closeButton, cfg.closeButton.slot))

        return items
    }

    fun openKitPreview(player: class_3222, kit: KitConfig) {
        val cfg = PrivewGUIConfig.ensureTemplateFromOld()
        val size = cfg.size
        val items = buildPreviewItems(player, kit, cfg)

        // On success the method returns before building a title or a click handler, so neither is
        // replaced.
        val updated = updateOpenGui(player, items, size)
        if (updated) {
            return  // Already updated, no need to reopen
        }

        val title: class_2561 = CustomColorParser.processAllFormats(cfg.title.replace("%kit%", kit.name))
            .method_10862(class_2583.field_24360.method_10978(false))

        val interaction = object : GuiInteraction {
            override fun onItemClick(slot: Int, player: class_3222, rightClick: Boolean) {
                // Clicking the close slot opens MainGUI rather than only closing the screen;
                // clicks on other slots are ignored.
                if (slot == cfg.closeButton.slot) {
                    MainGUI.open(player)
                    return
                }
            }

            override fun onGuiClose(player: class_3222) {}
        }

        openGui(
            player,
            title,
            items,
            size,
            GuiTypes.fromSize(size),
            interaction
        )
    }
}
