/*
 * Opens a preview GUI for one kit, using that kit's settings from PrivewGUIConfig.getFor. open
 * fixes the configured size, builds the item list through buildItems, formats the title and passes
 * it all to openGui with a click handler. buildItems adds fillers first, then one icon per reward
 * in content-slot order, then the close button. Clicking the close button's slot opens MainGUI;
 * other clicks and closing the GUI do nothing.
 */
package org.rensalix.shadowkits.gui

import kotlin.math.min

import net.minecraft.class_2583
import net.minecraft.class_3222

import org.rensalix.shadowkits.config.KitsConfig
import org.rensalix.shadowkits.utils.CustomColorParser
import org.rensalix.shadowkits.utils.GuiInteraction
import org.rensalix.shadowkits.utils.GuiItem
import org.rensalix.shadowkits.utils.openGui

/**
 * Preview GUI for a single kit.
 *
 * Obtain rewards from kit.rewards, or migrate from legacy data via KitsConfig.migrateLegacy(kit).
 * Each reward produces an icon via RewardIconFactory.
 */
object PrivewGUI {

    /**
     * Uses kit.rewards if it is non-null, otherwise the rewards from the migrated legacy data,
     * otherwise an empty list.
     */
    private fun rewardsOf(kit: KitsConfig.KitConfig): List<KitsConfig.Reward> =
        kit.rewards ?: KitsConfig.migrateLegacy(kit).rewards ?: emptyList()

    /**
     * Build the GUI items: fillers, reward icons in the content slots and the close button.
     */
    private fun buildItems(
        player: class_3222,
        kit: KitsConfig.KitConfig,
        cfg: PrivewGUIConfig.PerKitPreviewConfig
    ): List<GuiItem> {
        val out = mutableListOf<GuiItem>()

        // Fillers
        if (cfg.fillersEnabled) {
            cfg.fillers.forEach { f ->
                val slots = GuiUtils.parseSlots(f.slots, cfg.size)
                val stack = GuiUtils.makeFiller(f)
                // Slots outside 0 until size are skipped.
                slots.forEach { s ->
                    if (s in 0 until cfg.size) out.add(GuiItem(stack.method_7972(), s))
                }
            }
        }

        // Content: rewards
        val contentSlots = GuiUtils.parseSlots(cfg.contentSlots, cfg.size)
        val rewards = rewardsOf(kit)
        // Rewards beyond the number of content slots are not shown: with 10 rewards and 7 slots,
        // only the first 7 appear.
        for (i in 0 until min(rewards.size, contentSlots.size)) {
            val s = contentSlots[i]
            val icon = RewardIconFactory.iconFor(player, rewards[i])
            out.add(GuiItem(icon, s))
        }

        // Close button
        cfg.closeButton?.let { c ->
            if (c.slot in 0 until cfg.size) out.add(GuiItem(GuiUtils.makeButton(c), c.slot))
        }

        return out
    }

    /**
     * Opens the preview GUI for the given kit.
     */
    fun open(player: class_3222, kit: KitsConfig.KitConfig) {
        val cfg = PrivewGUIConfig.getFor(kit.name)
        // Keeps the size within 9..54 and uses 54 if it is not a multiple of 9: 27 stays 27, 5
        // becomes 9, 30 becomes 54.
        val size = cfg.size.coerceIn(9, 54).let { if (it % 9 == 0) it else 54 }
        // The copy carries the fixed size, so slot parsing and bounds checks match the opened GUI.
        val items = buildItems(player, kit, cfg.copy(size = size))

        // %kit% is replaced before formatting.
        val titleText = CustomColorParser.processAllFormats(
            cfg.title.replace("%kit%", kit.name)
        ).method_10862(class_2583.field_24360.method_10978(false))

        openGui(
            player, titleText, items, size, GuiTypes.fromSize(size),
            object : GuiInteraction {
                override fun onItemClick(slot: Int, player: class_3222, rightClick: Boolean) {
                    // Only the close button's slot is handled.
                    cfg.closeButton?.let { c ->
                        if (slot == c.slot) { MainGUI.open(player); return }
                    }
                }
                override fun onGuiClose(player: class_3222) {}
            }
        )
    }
}
