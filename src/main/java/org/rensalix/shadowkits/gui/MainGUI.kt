package org.rensalix.shadowkits.gui

import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import net.minecraft.class_2583
import net.minecraft.class_3222

import org.rensalix.shadowkits.config.KitsConfig
import org.rensalix.shadowkits.kits.KitManager
import org.rensalix.shadowkits.utils.CustomColorParser
import org.rensalix.shadowkits.utils.GuiInteraction
import org.rensalix.shadowkits.utils.GuiItem
import org.rensalix.shadowkits.utils.SoundHelper
import org.rensalix.shadowkits.utils.openGui
import org.rensalix.shadowkits.utils.updateOpenGui

/**
 * The main GUI. Shows filler items, page content, and navigation buttons.
 *
 *  - All layout values (slots, buttons, sounds, title) come from [MainGUIConfig.current].
 *  - Live refresh only updates the *same container* — no re-opens.
 */
object MainGUI {

    // Per-player live refresh timer
    private val liveRefresh = mutableMapOf<UUID, Timer>()

    // Players whose main GUI is currently active
    @Volatile
    internal var mainActive: MutableSet<UUID> = mutableSetOf()

    internal fun setMainActive(player: class_3222, active: Boolean) {
        if (active) {
            mainActive.add(player.method_5667())
        } else {
            mainActive.remove(player.method_5667())
        }
    }

    internal fun cancelRefresh(player: class_3222) {
        // Removed before cancelling; runCatching keeps a failing cancel or purge from escaping.
        liveRefresh.remove(player.method_5667())?.let { tm ->
            runCatching { tm.cancel() }
            runCatching { tm.purge() }
        }
    }

    fun shutdownAll() {
        liveRefresh.values.forEach {
                tm ->
            runCatching { tm.cancel() }
            runCatching { tm.purge() }
        }
        liveRefresh.clear()
    }

    private fun kitsForPage(page: Int): List<KitsConfig.KitConfig> =
        KitsConfig.kits.values.filter { it.page == page }

    /**
     * Build GuiItem list for a specific page.
     * Uses config slots only; if [contentSlots] provided, distributes within them.
     */
    internal fun buildItemsForPage(player: class_3222, page: Int): List<GuiItem> {
        val cfg = MainGUIConfig.current()
        val items = mutableListOf<GuiItem>()
        val size = cfg.size

        // Fillers
        if (cfg.fillersEnabled) {
            for (f in cfg.fillers) {
                val slots = GuiUtils.parseSlots(f.slots, size)
                val stack = GuiUtils.makeFiller(f)
                for (s in slots) {
                    if (s in 0..<size) items.add(GuiItem(stack.method_7972(), s))
                }
            }
        }

        // Kits for the page
        val pageKits = kitsForPage(page)
        val contentSlots = GuiUtils.parseSlots(cfg.contentSlots, size)

        if (contentSlots.isNotEmpty()) {
            var i = 0
            for (kit in pageKits) {
                // Kits beyond the number of content slots are not shown on this page.
                if (i >= contentSlots.size) break
                val display = KitManager.createItemStack(kit.displayItem, player, kit.name)
                items.add(GuiItem(display, contentSlots[i]))
                i++
            }
        } else {
            // Use kit's fixed slotOnPage on this page
            for (kit in pageKits) {
                val slot = kit.slotOnPage
                // A slotOnPage outside the inventory is dropped without notice.
                if (slot in 0..<size) {
                    val display = KitManager.createItemStack(kit.displayItem, player, kit.name)
                    items.add(GuiItem(display, slot))
                }
            }
        }

        // Navigation buttons (only when more than one page exists)
        val maxPages = maxOf(1, KitsConfig.kits.values.maxOfOrNull { it.page } ?: 1)
        if (maxPages > 1) {
            cfg.prevPageButton?.let { if (page > 1) items.add(GuiItem(GuiUtils.makeButton(it), it.slot)) }
            cfg.nextPageButton?.let { if (page < maxPages) items.add(GuiItem(GuiUtils.makeButton(it), it.slot)) }
        }

        // Close button
        cfg.closeButton?.let { items.add(GuiItem(GuiUtils.makeButton(it), it.slot)) }

        return items
    }

    /**
     * Find the KitConfig that maps to a given slot on the given page.
     * Uses the order of the configured content slots; without content slots, kit.slotOnPage is used.
     */
    internal fun kitOnSlot(page: Int, slot: Int, cfg: PagedWithContent): KitsConfig.KitConfig? {
        val size = cfg.size
        val contentSlots = GuiUtils.parseSlots(cfg.contentSlots, size)
        if (contentSlots.isEmpty()) {
            return kitsForPage(page).firstOrNull { it.slotOnPage == slot }
        }

        // find index of slot within contentSlots
        val idx = contentSlots.indexOf(slot)
        if (idx < 0) return null

        // map index to ordered kits for page
        val list = kitsForPage(page)
        // Kits are matched by position: the n-th configured content slot maps to the n-th kit of
        // the page, in the same order buildItemsForPage places them. A slot beyond the kit count
        // returns null.
        return list.getOrNull(idx)
    }

    /**
     * Open the main GUI at [page]. Cancels any running refresh before starting a new one.
     */
    fun open(player: class_3222, page: Int = 1) {
        val cfg = MainGUIConfig.current()
        val guiSize = cfg.size

        // compute page bounds here
        val maxPages = maxOf(1, KitsConfig.kits.values.maxOfOrNull { it.page } ?: 1)
        // Captured by the click handler and the refresh task, so page changes made by the buttons
        // are what the timer redraws. maxPages is fixed when the menu opens. Example: page 0
        // becomes 1, and page 5 with 3 pages becomes 3.
        var currentPage = page.coerceIn(1, maxPages) // mutable state captured below

        val initial = buildItemsForPage(player, currentPage)
        val title = CustomColorParser.processAllFormats(cfg.title)
            .method_10862(class_2583.field_24360.method_10978(false))

        openGui(
            player = player,
            title = title,
            items = initial,
            size = guiSize,
            screenHandlerType = GuiTypes.fromSize(guiSize),
            interaction = object : GuiInteraction {
                override fun onItemClick(slot: Int, player: class_3222, rightClick: Boolean) {
                    // Clicks are ignored once the menu has been marked inactive, for example after
                    // switching to the preview.
                    if (!mainActive.contains(player.method_5667())) return

                    // Close button
                    if (cfg.closeButton != null && slot == cfg.closeButton.slot) {
                        cancelRefresh(player)
                        setMainActive(player, false)
                        player.method_7346()
                        return
                    }

                    // Prev page
                    if (cfg.prevPageButton != null && slot == cfg.prevPageButton.slot) {
                        if (currentPage > 1) {
                            currentPage -= 1
                            val items = buildItemsForPage(player, currentPage)
                            updateOpenGui(player, items, guiSize)
                        }
                        // At the page bounds the click is consumed and nothing changes. Navigation
                        // slots never reach the kit lookup.
                        return
                    }

                    // Next page
                    if (cfg.nextPageButton != null && slot == cfg.nextPageButton.slot) {
                        if (currentPage < maxPages) {
                            currentPage += 1
                            updateOpenGui(player, buildItemsForPage(player, currentPage), guiSize)
                        }
                        return
                    }

                    // Content click: map slot -> kit
                    val clicked = kitOnSlot(currentPage, slot, cfg) ?: return

                    if (rightClick) {
                        // Stop the refresh and deactivate before opening the preview, so the timer
                        // stops redrawing the main page and this handler stops reacting to clicks.
                        cancelRefresh(player)
                        setMainActive(player, false)
                        PrivewGUI.open(player, clicked)
                        SoundHelper.play(player, cfg.sounds.preview.id, cfg.sounds.preview.volume, cfg.sounds.preview.pitch)
                    } else {
                        // Give kit, then update same container in place
                        KitManager.giveKit(player, clicked)
                        // Rebuilt after giving the kit so the display items, which are built per
                        // player, reflect the new state.
                        updateOpenGui(player, buildItemsForPage(player, currentPage), guiSize)
                        SoundHelper.play(player, cfg.sounds.claim.id, cfg.sounds.claim.volume, cfg.sounds.claim.pitch)
                    }
                }

                override fun onGuiClose(player: class_3222) {
                    cancelRefresh(player)
                    setMainActive(player, false)
                    SoundHelper.play(player, cfg.sounds.close.id, cfg.sounds.close.volume, cfg.sounds.close.pitch)
                }
            },
        )

        // Mark active and play open sound
        setMainActive(player, true)
        SoundHelper.play(player, cfg.sounds.open.id, cfg.sounds.open.volume, cfg.sounds.open.pitch)

        // Start live refresh — update the same container in place
        cancelRefresh(player)
        // A daemon timer, so a leftover refresh thread never keeps the JVM alive.
        val tm = Timer(true)
        liveRefresh[player.method_5667()] = tm
        // First refresh after 1 s, then one every 1 s.
        tm.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                // schedule on server main thread
                val server = player.field_13995
                // The timer thread only hands work to the server executor, so building and
                // updating the container happen on the server thread.
                server.execute {
                    // Stop refreshing once the container can no longer be updated
                    val ok = updateOpenGui(player, buildItemsForPage(player, currentPage), guiSize)
                    // Stops the timer once the container can no longer be updated, for example
                    // after the player has left the menu.
                    if (!ok) cancelRefresh(player)
                }
            }
        }, 1000L, 1000L)
    }
}
