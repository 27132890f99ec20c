/*
 * Builds and shows a per-kit preview menu. openOrUpdate normalizes the size, formats the title and
 * asks buildItems for the contents: filler icons, one icon per reward and an optional close
 * button. If updateOpenGui returns true, openOrUpdate stops there; otherwise it opens a new menu
 * whose click handler only calls method_7346 on the player for the close slot.
 */
package org.rensalix.shadowkits.gui

import kotlin.math.min
import net.minecraft.class_2583
import net.minecraft.class_3222
import org.rensalix.shadowkits.config.KitsConfig
import org.rensalix.shadowkits.config.KitsConfig.KitConfig
import org.rensalix.shadowkits.config.KitsConfig.Reward
import org.rensalix.shadowkits.gui.BlockPrivewGUIConfig.PerKitBlockPreviewConfig
import org.rensalix.shadowkits.utils.CustomColorParser
import org.rensalix.shadowkits.utils.GuiInteraction
import org.rensalix.shadowkits.utils.GuiItem
import org.rensalix.shadowkits.utils.openGui
import org.rensalix.shadowkits.utils.updateOpenGui

object BlockPrivewGUI {

    /**
     * Uses the kit's own rewards first, then those returned by KitsConfig.migrateLegacy, and
     * yields an empty list when both are null.
     */
    private fun rewardsOf(kit: KitConfig): List<Reward> =
        kit.rewards ?: KitsConfig.migrateLegacy(kit).rewards ?: emptyList()

    private fun buildItems(
        player: class_3222,
        kit: KitConfig,
        cfg: PerKitBlockPreviewConfig,
        size: Int
    ): List<GuiItem> {
        val out = ArrayList<GuiItem>()
        if (cfg.fillersEnabled) {
            for (f in cfg.fillers) {
                val slots = GuiUtils.parseSlots(f.slots, size)
                val stack = GuiUtils.makeFiller(f)
                // Calls method_7972 once per slot instead of putting the same stack object in
                // every slot; slots outside 0 until size are skipped.
                slots.forEach { s -> if (s in 0 until size) out.add(GuiItem(stack.method_7972(), s)) }
            }
        }
        val contentSlots = GuiUtils.parseSlots(cfg.contentSlots, size)
        val rewards = rewardsOf(kit)
        // Rewards pair with content slots by index, and any extras are dropped, e.g. 5 rewards and
        // 3 slots show only the first 3.
        for (i in 0 until min(rewards.size, contentSlots.size)) {
            val s = contentSlots[i]
            if (s in 0 until size) out.add(GuiItem(RewardIconFactory.iconFor(player, rewards[i]), s))
        }
        cfg.closeButton?.let { if (it.slot in 0 until size) out.add(GuiItem(GuiUtils.makeButton(it), it.slot)) }
        return out
    }

    fun openOrUpdate(player: class_3222, kit: KitConfig, cfg: PerKitBlockPreviewConfig) {
        // Clamps the size to 9..54 and turns any non-multiple of 9 into 54, e.g. 30 becomes 54 and
        // 0 becomes 9, so GuiTypes.fromSize never throws here.
        val size = cfg.size.coerceIn(9, 54).let { if (it % 9 == 0) it else 54 }
        val title = cfg.title.replace("%kit%", kit.name)
        val typed = CustomColorParser.processAllFormats(title)
            .method_10862(class_2583.field_24360.method_10978(false))
        val content = buildItems(player, kit, cfg, size)
        if (updateOpenGui(player, content, size)) return

        val type = GuiTypes.fromSize(size)
        openGui(player, typed, content, size, type, object : GuiInteraction {
            override fun onItemClick(slot: Int, player: class_3222, rightClick: Boolean) {
                // Without a close button, every click is ignored.
                val closeSlot = cfg.closeButton?.slot ?: return
                if (slot == closeSlot) player.method_7346()
            }
            override fun onGuiClose(player: class_3222) {}
        })
    }
}
