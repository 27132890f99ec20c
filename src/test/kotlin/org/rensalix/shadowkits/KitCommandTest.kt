/*
 * Exercises the /kit subcommands create, give, remove, reload, reset and preview, along with tab
 * completion and the split between op and non-op players. Each test runs in its own work directory
 * through runServer. Script lines with no player name run as the console, whose replies show as
 * [Server]. The two reload tests use the pause hook: the script waits at pause until a marker
 * appears in the output, then edits files on disk so that the next /kit reload has something new
 * to read.
 */
package org.rensalix.shadowkits

import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class KitCommandTest {
    /**
     * One item_pack reward holds 35 single dirt entries. In the errors test it is given before
     * pair, which then no longer fits.
     */
    private val bulk = (1..35).joinToString(prefix = "[{\"type\": \"item_pack\", \"pack\": [", postfix = "]}]") { """{"material": "minecraft:dirt"}""" }

    @Test
    fun `create writes the kit file, offers it in suggestions, and it can be claimed`() {
        val dir = workDir("create")
        // starter already exists from the first start, so the second create is refused. The kit is
        // created as Rare and claimed as rare.
        val out = runServer(dir, """
            join Alex op
            Alex /kit create Rare
            Alex tab /kit claim 
            Alex /kit claim rare
            Alex /kit create starter
        """)
        assertContains(out, "[Alex] Kit Rare has been created!")
        assertContains(out, "[Alex] Kit starter already exists!")
        assertContains(File(dir, "config/shadowkits/kits/starter.json").readText(), "minecraft:iron_pickaxe")
        // The file name is lower-cased while the kit keeps the name Rare, which is why claim rare
        // works and the success line shows Rare.
        val kit = File(dir, "config/shadowkits/kits/rare.json").readText()
        listOf("\"slotOnPage\": 99", "\"cooldown\": \"5m\"", "\"permission\": \"kit.create\"", "\"cost\": 0",
            "\"cooldownSound\": \"minecraft:entity.villager.no\"", "\"material\": \"minecraft:paper\"").forEach { assertContains(kit, it) }
        // Suggestions list the existing starter before the newly created rare.
        assertContains(out, "[Alex] suggestions: starter, rare")
        assertContains(out, "[Alex] You have claimed the kit: Rare")
    }

    @Test
    fun `give hands the rewards to the target, cooldown or not`() {
        val dir = workDir("give")
        // The console gives starter to Alex twice in a row, and both gives go through.
        val out = runServer(dir, """
            join Alex op
            /kit give starter Alex
            /kit give starter Alex
            Alex inv
        """)
        assertEquals(2, Regex("""\[Alex] You have claimed the kit: Starter""").findAll(out).count())
        assertContains(out, "[Alex] sound minecraft:entity.player.levelup volume 1.0 pitch 1.0")
        assertContains(out, "[Server] Kit Starter was given to Alex!")
        // The second give's pickaxe lands in slot 4, after the four items from the first give.
        assertContains(out, "[Alex] inv 4: 1x minecraft:iron_pickaxe")
    }

    @Test
    fun `remove deletes the kit and its file, so reload does not bring it back`() {
        val dir = workDir("remove")
        // The file is named Daily while the kit inside is named daily, and remove Daily must still
        // delete that file.
        writeKit(dir, "Daily", kitJson("daily"))
        writeKit(dir, "weekly", kitJson("weekly"))
        val out = runServer(dir, """
            join Alex op
            Alex /kit remove Daily
            Alex /kit reload
            Alex /kit claim daily
        """)
        assertContains(out, "[Alex] Kit Daily has been removed!")
        // Only weekly.json is left on disk, so the reload cannot load daily again.
        assertEquals(listOf("weekly.json"), File(dir, "config/shadowkits/kits").list()!!.toList())
        assertContains(out, "[Alex] Kit daily does not exist!")
    }

    @Test
    fun `reload takes the edited kit and menu files`() {
        val dir = workDir("reload")
        writeKit(dir, "daily", kitJson("daily"))
        writeKit(dir, "broken", """{"name": "broken",""")
        // broken.json is cut off mid-object and must fail to load without stopping the other kits.
        val out = runServer(dir, """
            join Alex op
            Alex /kit claim daily
            pause
            Alex /kit reload
            Alex /kit claim daily
            Alex /kit claim daily
            Alex inv
            Alex /kits
        """, pause = "claimed the kit: daily" to {
            // Runs during the pause, after the first claim: daily gains a one-hour cooldown and an
            // emerald reward, and the menu title is edited.
            writeKit(dir, "daily", kitJson("daily", """, "cooldown": "1h"""", """[{"type": "item", "material": "minecraft:emerald"}]"""))
            val menu = File(dir, "config/shadowkits/gui/main_menu.json")
            menu.writeText(menu.readText().replace("&6Select a Kit", "&6Edited Menu"))
        })
        assertContains(out, "[Alex] Kits configuration reloaded successfully!")
        // The emerald sits in slot 1, after the diamond from the claim made before the reload.
        assertContains(out, "[Alex] inv 1: 1x minecraft:emerald")
        // The second claim after the reload hits the new one-hour cooldown.
        assertContains(out, "[Alex] You must wait before claiming this kit again!")
        assertContains(out, "screen opened: \"Edited Menu\"")
        assertContains(out, "[ShadowKits] ❌ Could not read config/shadowkits/kits/broken.json")
        // No kit file with a blank name may be written for the unreadable kit.
        assertFalse(File(dir, "config/shadowkits/kits/.json").exists())
    }

    @Test
    fun `a config file with a syntax error is reported at reload and left as written`() {
        val dir = workDir("bad-config")
        val config = File(dir, "config/shadowkits/config.json").apply { parentFile.mkdirs() }
        config.writeText("""{"messages": {"kitsReloaded": "&aDone!"}}""")
        val broken = """{"messages": {"kitsReloaded": "&aDone again!",}"""
        val out = runServer(dir, """
            join Alex op
            Alex /kit reload
            pause
            Alex /kit reload
            Alex /kit claim starter
        """, pause = "[Alex] Done!" to { config.writeText(broken) })
        assertContains(out, "[ShadowKits] ❌ Could not read config/shadowkits/config.json")
        // The failed second reload surfaces as the generic command error, yet the kits stay
        // claimable afterwards.
        assertContains(out, "[Alex] An unexpected error occurred trying to execute that command")
        assertContains(out, "[Alex] You have claimed the kit: Starter")
        // The pattern "[Alex] Done" matches both "Done!" and "Done again!", so a count of 1 means
        // the second reload printed neither.
        assertEquals(1, count(out, "[Alex] Done"))
        // The broken config is not overwritten with defaults.
        assertEquals(broken, config.readText())
    }

    @Test
    fun `reset clears the cooldown so the kit can be claimed again at once`() {
        val dir = workDir("reset")
        writeKit(dir, "daily", kitJson("daily", """, "cooldown": "1h""""))
        // The console reset clears Alex's cooldown, and both Alex and the console get a
        // confirmation.
        val out = runServer(dir, """
            join Alex op
            Alex /kit claim daily
            Alex /kit claim daily
            /kit reset Alex daily
            Alex /kit claim daily
        """)
        assertContains(out, "[Alex] You must wait before claiming this kit again!")
        assertContains(out, "[Alex] Your cooldown for kit daily has been reset!")
        assertContains(out, "[Server] Cooldown for kit daily has been reset for player Alex!")
        assertEquals(2, Regex("""You have claimed the kit: daily""").findAll(out).count())
    }

    @Test
    fun `preview shows one icon per reward and its close button opens the main menu`() {
        val dir = workDir("preview")
        val out = runServer(dir, """
            join Alex op
            Alex /kit preview starter
            Alex click 49
        """)
        assertTrue(File(dir, "config/shadowkits/gui/previews/starter_preview.json").isFile)
        assertContains(out, "[Alex] screen opened: \"Kit Preview\"")
        assertContains(out, "[Alex]   slot 10: 1x minecraft:iron_pickaxe \"Iron Pickaxe\"")
        // The random command reward gets its own tripwire hook icon at slot 15. Slot 16 holds no
        // item, so no icon follows the last reward.
        assertContains(out, "[Alex]   slot 15: 1x minecraft:tripwire_hook \"Random Command\"")
        assertFalse("slot 16: 1x" in out)
        // The close button at slot 49 closes the preview and opens the main menu.
        assertContains(out, "[Alex] screen closed\n[Alex] screen opened: \"Select a Kit\"")
    }

    @Test
    fun `player names are suggested and admin commands are unknown to a player who is not op`() {
        // Alex is op and Bob is not. Bob's completion still offers block, but its set child and
        // all other admin commands are unknown to him.
        val out = runServer(workDir("tab"), """
            join Alex op
            join Bob
            Alex tab /kit give starter 
            Bob tab /kit 
            Bob /kit give starter Bob
            Bob /kit reload
            Bob /kit remove starter
            Bob /kit reset Bob starter
            Bob /kit block set starter
        """)
        assertContains(out, "[Alex] suggestions: Alex, Bob")
        assertContains(out, "[Bob] suggestions: claim, preview, block")
        // There is one unknown-command reply for each of Bob's five admin attempts.
        assertEquals(5, Regex("""\[Bob] Unknown or incomplete command""").findAll(out).count())
    }

    @Test
    fun `wrong names and a full inventory are refused`() {
        val dir = workDir("errors")
        writeKit(dir, "bulk", kitJson("bulk", rewards = bulk))
        writeKit(dir, "pair", kitJson("pair", rewards = """[{"type": "item_pack", "pack": [{"material": "minecraft:apple"}, {"material": "minecraft:apple"}]}]"""))
        // Nobody is not online, and nokit has no file. The console runs every line except the
        // preview.
        val out = runServer(dir, """
            join Alex op
            /kit give pair Nobody
            /kit give nokit Alex
            /kit remove nokit
            /kit reset Nobody pair
            /kit reset Alex nokit
            Alex /kit preview nokit
            /kit give bulk Alex
            /kit give pair Alex
            Alex inv
        """)
        // These come from give and reset for Nobody; the kit is not named as missing first for
        // either.
        assertEquals(2, Regex("""\[Server] Player not found!""").findAll(out).count())
        assertEquals(3, Regex("""\[Server] Kit nokit does not exist!""").findAll(out).count())
        assertContains(out, "[Alex] Kit nokit does not exist!")
        assertContains(out, "[Server] Your inventory is full! Make some space before claiming this kit.")
        // bulk fits, pair is refused, and no apple ever appears in the inventory listing.
        assertFalse("apple" in out)
    }
}
