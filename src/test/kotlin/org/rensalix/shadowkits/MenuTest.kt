/*
 * Checks the chest menus: the main kit menu opened by /kits, its pages, claiming from it, the
 * right-click preview, and the takeover of older menu and preview files. The kits helper writes a
 * with a 2s cooldown at the default slot 10, b at slot 11, c on page 2, and far at slot 60, which
 * no page lists.
 */
package org.rensalix.shadowkits

import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MenuTest {
    private fun kits(dir: File) {
        writeKit(dir, "a", kitJson("a", """, "cooldown": "2s""""))
        writeKit(dir, "b", kitJson("b", """, "slotOnPage": 11"""))
        writeKit(dir, "c", kitJson("c", """, "page": 2"""))
        writeKit(dir, "far", kitJson("far", """, "slotOnPage": 60"""))
    }

    @Test
    fun `the main menu claims in place, refreshes while open, and right click opens the preview`() {
        val dir = workDir("menu")
        kits(dir)
        // Holds only the minimal fields. Its icon appears at slot 12 with no name and an empty
        // lore.
        writeKit(dir, "plain", """{"name": "plain", "cooldown": "0s", "slotOnPage": 12, "displayItem": {"material": "minecraft:chest"}}""")
        val out = runServer(dir, """
            join Alex op
            join Bob
            Alex /kits
            Alex click 10
            Bob leave
            wait 3.5
            Alex click 11 right
            wait 1.5
        """)
        assertTrue(File(dir, "config/shadowkits/gui/main_menu.json").isFile)
        assertContains(out, "[Alex] screen opened: \"Select a Kit\"")
        assertContains(out, "[Alex]   slot 10: 1x minecraft:chest \"a\" lore=[Cooldown: Ready]\n[Alex]   slot 11: 1x minecraft:chest \"b\" lore=[Cooldown: Ready]")
        assertContains(out, "[Alex]   slot 12: 1x minecraft:chest lore=[]")
        assertFalse("\"far\"" in out)
        // The open sound plays, then clicking slot 10 claims a straight from the menu.
        assertContains(out, "[Alex] sound minecraft:block.chest.open volume 1.0 pitch 1.0\n[Alex] You have claimed the kit: a\n")
        // After the claim, slot 10 is redrawn showing 1 or 2 s left (the regex allows either),
        // followed by an orb pickup sound.
        assertTrue(Regex("""claimed the kit: a\n\[Alex] sound minecraft:entity.player.levelup volume 1.0 pitch 1.0\n\[Alex]   slot 10: 1x minecraft:chest "a" lore=\[Cooldown: [12] s]\n\[Alex] sound minecraft:entity.experience_orb.pickup""").containsMatchIn(out))
        // The 3.5 s wait is longer than a's 2 s cooldown. With no clicks in that window, the open
        // menu must have redrawn a as Ready by itself.
        val refreshed = out.substringAfter("Bob left the game").substringBefore("screen closed")
        assertContains(refreshed, "[Alex]   slot 10: 1x minecraft:chest \"a\" lore=[Cooldown: Ready]")
        // Only one screen is ever opened, so the claim and the refresh reuse the same menu.
        assertEquals(1, Regex("""screen opened: "Select a Kit"""").findAll(out).count())
        // A right click on b closes the menu with the close sound and opens b's preview.
        val preview = out.substringAfter("[Alex] screen closed\n[Alex] sound minecraft:block.chest.close volume 1.0 pitch 1.0\n[Alex] screen opened: \"Kit Preview\"")
        assertContains(preview, "[Alex]   slot 10: 1x minecraft:diamond")
        assertContains(preview, "[Alex] sound minecraft:block.chest.open")
        // The preview shows b's diamond reward and none of the menu's chest icons.
        assertFalse("minecraft:chest" in preview)
    }

    @Test
    fun `page buttons move between pages in the same container and close closes it`() {
        val dir = workDir("pages")
        kits(dir)
        // Slot 53 goes to the next page, slot 45 to the previous page, and slot 49 closes the
        // menu.
        val out = runServer(dir, """
            join Alex op
            Alex /kits
            Alex click 53
            Alex click 45
            Alex click 49
        """)
        assertContains(out, "[Alex]   slot 53: 1x minecraft:arrow \"Next Page\"")
        // On page 2, c takes slot 10, slot 11 is empty, and the next-page slot holds a filler pane
        // because there is no page 3.
        assertContains(out, "[Alex]   slot 10: 1x minecraft:chest \"c\" lore=[Cooldown: Ready]\n[Alex]   slot 11: empty\n" +
            "[Alex]   slot 45: 1x minecraft:arrow \"Previous Page\"\n[Alex]   slot 53: 1x minecraft:black_stained_glass_pane \" \"\n")
        assertContains(out, "[Alex]   slot 10: 1x minecraft:chest \"a\" lore=[Cooldown: Ready]\n[Alex]   slot 11: 1x minecraft:chest \"b\" lore=[Cooldown: Ready]\n" +
            "[Alex]   slot 45: 1x minecraft:black_stained_glass_pane \" \"\n[Alex]   slot 53: 1x minecraft:arrow \"Next Page\"\n")
        // Turning pages redraws the same container instead of opening a new screen.
        assertEquals(1, Regex("""screen opened""").findAll(out).count())
        assertContains(out, "[Alex] screen closed\n[Alex] sound minecraft:block.chest.close volume 1.0 pitch 1.0\n")
    }

    @Test
    fun `old menu and preview files are taken over and backed up`() {
        val dir = workDir("migrate")
        kits(dir)
        writeKit(dir, "d", kitJson("d"))
        val root = File(dir, "config/shadowkits")
        fun write(path: String, text: String) = File(root, path).apply { parentFile.mkdirs() }.writeText(text)
        // This is the older main menu file at the config root.
        write("menu.json", """{"title": "&cOld Menu", "fillItem": "minecraft:gray_stained_glass_pane", "fillerSlots": [0, 1]}""")
        // This is the older shared preview, used for kits with no preview file of their own.
        write("menu_preview.json", """{"title": "&cOld Preview", "size": 27, "fillItem": "minecraft:stone", "fillerSlots": [0],
            "previewSlots": [1, 2], "closeButton": {"slot": 26, "material": "minecraft:barrier", "name": "&cBack"}}""")
        // These are the older per-kit preview file for b and the older block preview for a.
        write("previews/b_preview.json", """{"title": "&eB Preview", "size": 9, "fillers": [], "contentSlots": ["0"]}""")
        write("block_previews/a_block_preview.json", """{"title": "&eA Block", "size": 18, "fillersEnabled": false, "contentSlots": ["0"]}""")
        // This older block setting file for c still uses fillerSlots and previewSlots.
        write("blocks_configs/block_c.json", """{"title": "&eC Legacy", "size": 27, "fillerSlots": [0], "previewSlots": [4], "leftClickAction": "none"}""")
        // This file is already at the new location but lacks most fields, which must fall back to
        // defaults.
        write("gui/block_previews/d_block_preview.json", """{"title": "&eD Partial", "size": 54}""")
        write("data/blockdata.json", """[{"x": 1, "y": 1, "z": 1, "dimension": "minecraft:overworld", "kitName": "a"},
            {"x": 2, "y": 1, "z": 1, "dimension": "minecraft:overworld", "kitName": "c"},
            {"x": 3, "y": 1, "z": 1, "dimension": "minecraft:overworld", "kitName": "d"}]""")
        val out = runServer(dir, """
            join Alex op
            Alex /kits
            Alex /kit preview a
            Alex /kit preview b
            Alex use 1 1 1
            Alex use 2 1 1
            Alex use 3 1 1
            Alex /kit reload
            Alex /kit preview c
        """)
        // The shared old preview serves a, and after the reload it serves c as well.
        assertEquals(2, count(out, "screen opened: \"Old Preview\""))
        listOf("Old Menu", "Old Preview", "B Preview", "A Block", "C Legacy", "D Partial").forEach { assertContains(out, "screen opened: \"$it\"") }
        // The old preview's stone filler sits at slot 0 and the first reward at slot 1, taken from
        // previewSlots.
        assertContains(out, "[Alex]   slot 0: 1x minecraft:stone \" \"\n[Alex]   slot 1: 1x minecraft:diamond")
        assertContains(File(root, "gui/main_menu.json").readText(), "minecraft:gray_stained_glass_pane")
        assertContains(File(root, "gui/previews/a_preview.json").readText(), "&cOld Preview")
        assertContains(File(root, "gui/previews/b_preview.json").readText(), "&eB Preview")
        assertContains(File(root, "gui/block_previews/a_block_preview.json").readText(), "&eA Block")
        // For c, the older leftClickAction is kept and its preview slot 4 is written as the string
        // "4".
        val legacy = File(root, "gui/block_previews/c_block_preview.json").readText()
        assertContains(legacy, "\"leftClickAction\": \"none\"")
        assertContains(legacy, "\"4\"")
        // The missing fields in d's partial file get the default filler at 0, the reward at 10 and
        // the barrier at 49.
        val partial = out.substringAfter("screen opened: \"D Partial\"")
        listOf("slot 0: 1x minecraft:black_stained_glass_pane", "slot 10: 1x minecraft:diamond", "slot 49: 1x minecraft:barrier").forEach { assertContains(partial, it) }
        // The shared old preview stays in place while the per-kit files are moved.
        assertTrue(File(root, "menu_preview.json").isFile)
        listOf("menu.json", "previews/b_preview.json", "block_previews/a_block_preview.json", "blocks_configs/block_c.json")
            .forEach { assertFalse(File(root, it).exists(), it) }
        // Backups are matched by name prefix only.
        val backups = root.resolve("backups").walk().filter { it.isFile }.map { it.name }.toList()
        listOf("menu.json", "menu_preview_", "preview_b_", "block_preview_a_", "block_c_").forEach { name -> assertTrue(backups.any { it.startsWith(name) }, name) }
    }
}
