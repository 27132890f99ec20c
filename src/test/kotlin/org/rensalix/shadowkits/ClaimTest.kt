/*
 * Checks kit claiming end to end. Each test writes kit JSON into a fresh work directory with
 * writeKit and kitJson, feeds a script of player actions to runServer, then asserts on the
 * captured console text and on files the server left behind. Output lines carry the speaker as a
 * prefix, such as [Alex], [Bob] or [Server], so assertions match whole messages and count tallies
 * repeats. The tests cover every reward type, join kits, refusal rules, weighted random choice and
 * the loading of the older kit format.
 */
package org.rensalix.shadowkits

import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ClaimTest {
    @Test
    fun `kit claim gives every reward type`() {
        val dir = workDir("rewards")
        // One kit holds one reward of each kind: a decorated sword, a written book, a writable
        // book, an item string with a component suffix, a plain command, an item pack whose second
        // entry has no material, a command pack, and single-entry random lists so that the random
        // pick is fixed.
        writeKit(dir, "all", kitJson("All", rewards = """[
            {"type": "item", "material": "minecraft:diamond_sword", "displayname": "&cBlade", "lore": ["&7Sharp"],
             "enchants": [{"name": "minecraft:sharpness", "level": 5}], "customModelData": 7, "unbreakable": true, "enchantEffect": true,
             "attributes": [{"name": "minecraft:generic.attack_damage", "amount": 4.0, "operation": "add", "slot": "mainhand"}]},
            {"type": "item", "material": "minecraft:written_book", "book": {"title": "&6Guide", "author": "Admin", "pages": [{"page": ["&aHello", "World"]}]}},
            {"type": "item", "material": "minecraft:writable_book", "book": {"title": null, "author": null, "pages": [{"page": ["Notes"]}]}},
            {"type": "item", "material": "minecraft:diamond_sword[custom_data={tier:1}]"},
            {"type": "command", "command": "say hi %player%"},
            {"type": "item_pack", "pack": [{"material": "minecraft:apple", "amount": 3}, {"command": "not an item"}]},
            {"type": "command_pack", "pack": [{"command": "say one %player%"}, {"command": "say two %player%"}]},
            {"type": "item_random", "randomList": [{"weight": 1, "material": "minecraft:gold_ingot"}]},
            {"type": "command_random", "randomList": [{"weight": 1, "command": "say lucky %player%"}]}]"""))
        // The inv line prints Alex's inventory one slot per line in the order the rewards were
        // given.
        val out = runServer(dir, """
            join Alex op
            Alex /kit claim all
            Alex inv
        """)
        // The expected text is the string form of the item's component map, so order and wording
        // must match exactly; the colour codes in the name and lore are gone from the plain text.
        assertContains(out, "[Alex] inv 0: 1x minecraft:diamond_sword \"Blade\" lore=[Sharp] {minecraft:custom_model_data=class_9280(value=7), " +
            "minecraft:unbreakable=class_9300(showInTooltip=true), minecraft:enchantments={minecraft:sharpness=5}, minecraft:enchantment_glint_override=true, " +
            "minecraft:attribute_modifiers=class_9285(modifiers=[(minecraft:generic.attack_damage, class_1322(id=minecraft:generic.attack_damage, value=4.0, operation=add_value), mainhand)])}")
        // A written book's page lines are joined with a newline, and the title loses its colour
        // code.
        assertContains(out, "[Alex] inv 1: 1x minecraft:written_book lore=[] {minecraft:enchantments={}, minecraft:written_book_content=class_9302(title=Guide, author=Admin, generation=0, pages=[Hello\nWorld], resolved=true)}")
        // A null title and author are accepted; the writable book keeps only its pages.
        assertContains(out, "[Alex] inv 2: 1x minecraft:writable_book lore=[] {minecraft:enchantments={}, minecraft:writable_book_content=class_9301(pages=[Notes])}")
        // Only a prefix is matched, since the component map goes on after the custom data.
        assertContains(out, "[Alex] inv 3: 1x minecraft:diamond_sword lore=[] {minecraft:custom_data={tier:1}")
        // Only the pack's apple entry makes an item, so the random gold reward takes the next
        // slot.
        assertContains(out, "[Alex] inv 4: 3x minecraft:apple")
        assertContains(out, "[Alex] inv 5: 1x minecraft:gold_ingot")
        // %player% is replaced by the claimer's name in the command, command pack and command
        // random rewards alike.
        listOf("hi", "one", "two", "lucky").forEach { assertContains(out, "[Server] command: /say $it Alex") }
        // The success message is followed at once by the claimSound that kitJson sets.
        assertContains(out, "[Alex] You have claimed the kit: All\n[Alex] sound minecraft:entity.player.levelup")
    }

    @Test
    fun `join kits are given on the first join only once in a life, and on every join while the limit allows`() {
        val dir = workDir("join")
        writeKit(dir, "welcome", kitJson("welcome", """, "firstTimeJoin": true"""))
        writeKit(dir, "daily", kitJson("daily", """, "onJoin": true, "claims": true, "maxClaims": 2"""))
        writeKit(dir, "both", kitJson("both", """, "onJoin": true, "firstTimeJoin": true"""))
        // In one server run, welcome (firstTimeJoin only) is given on the first join, daily
        // (onJoin, maxClaims 2) on both joins, and both (onJoin as well) also on both joins.
        val first = runServer(dir, """
            join Alex
            Alex leave
            join Alex
        """)
        assertEquals(1, count(first, "claimed the kit: welcome"))
        assertEquals(2, count(first, "claimed the kit: daily"))
        assertEquals(2, count(first, "claimed the kit: both"))
        // A second run in the same directory keeps the saved player data. Welcome is not given
        // again, daily has used up its two claims, and both is given once more.
        val second = runServer(dir, "join Alex")
        assertEquals(0, count(second, "claimed the kit: welcome"))
        assertEquals(0, count(second, "claimed the kit: daily"))
        assertEquals(1, count(second, "claimed the kit: both"))
    }

    @Test
    fun `claims are refused for permission, cooldown, claim limit and a full inventory`() {
        val dir = workDir("rules")
        writeKit(dir, "vip", kitJson("vip", """, "permission": "kit.vip""""))
        writeKit(dir, "free", kitJson("free"))
        writeKit(dir, "quick", kitJson("quick", """, "cooldown": "2s""""))
        writeKit(dir, "once", kitJson("once", """, "claims": true, "maxClaims": 1"""))
        // Thirty-one separate dirt rewards are used. Counting one slot per reward given, Bob holds
        // free, quick twice and once (4 slots) plus these 31, which leaves 1 of the 36 slots for
        // pair.
        writeKit(dir, "bulk", kitJson("bulk", rewards = (1..31).joinToString(prefix = "[", postfix = "]") { """{"type": "item", "material": "minecraft:dirt"}""" }))
        // This pack needs two slots and also carries a one-hour cooldown, which is used below to
        // show that a refused claim records nothing.
        writeKit(dir, "pair", kitJson("pair", """, "cooldown": "1h"""", """[{"type": "item_pack", "pack": [{"material": "minecraft:apple"}, {"material": "minecraft:apple"}]}]"""))
        val out = runServer(dir, """
            join Bob
            Bob /kit claim vip
            Bob /kit claim free
            Bob /kit claim quick
            Bob /kit claim quick
            wait 2.2
            Bob /kit claim quick
            Bob /kit claim once
            Bob /kit claim once
            Bob /kit claim bulk
            Bob /kit claim pair
        """)
        assertContains(out, "[Bob] You do not have permission to use this kit!")
        assertFalse("claimed the kit: vip" in out)
        assertContains(out, "[Bob] You have claimed the kit: free")
        assertEquals(2, count(out, "claimed the kit: quick"))
        // With a 2s cooldown the second immediate claim is refused; the third claim, after wait
        // 2.2, succeeds.
        assertContains(out, "[Bob] You have claimed the kit: quick\n[Bob] sound minecraft:entity.player.levelup volume 1.0 pitch 1.0\n[Bob] You must wait before claiming this kit again!")
        assertEquals(1, count(out, "claimed the kit: once"))
        // With maxClaims 1 the first claim goes through and the second is refused, with the limit
        // named in the message.
        assertContains(out, "[Bob] You have reached the maximum number of claims (1) for the kit: once!")
        assertContains(out, "[Bob] Your inventory is full! Make some space before claiming this kit.")
        assertFalse("claimed the kit: pair" in out)
        // Exactly one player data file exists. It holds quick's cooldown but no entry for pair,
        // because that claim was refused.
        val data = File(dir, "config/shadowkits/data/player_data").listFiles()!!.single().readText()
        assertContains(data, "\"quick\"")
        assertFalse("\"pair\"" in data)
    }

    @Test
    fun `weighted choice never takes a weight of 0`() {
        val dir = workDir("weights")
        writeKit(dir, "luck", kitJson("luck", rewards = """[
            {"type": "item_random", "randomList": [{"weight": 0, "material": "minecraft:stone"}, {"weight": 1, "material": "minecraft:gold_ingot"}, {"weight": 0, "material": "minecraft:dirt"}]},
            {"type": "command_random", "randomList": [{"weight": 0, "command": "say never"}, {"weight": 2, "command": "say always"}]}]"""))
        // Six claims are made. In each list only one entry has a weight above zero, so every claim
        // must pick that entry.
        val out = runServer(dir, "join Alex op\n" + "Alex /kit claim luck\n".repeat(6) + "Alex inv")
        assertEquals(6, count(out, "[Server] command: /say always"))
        assertEquals(6, count(out, "x minecraft:gold_ingot"))
        assertFalse("never" in out || "stone" in out || "dirt" in out)
    }

    @Test
    fun `a legacy kit with items and commands is loaded as rewards and rewritten, the old file backed up`() {
        val dir = workDir("legacy")
        // This is the older format, with items and commands lists and no rewards array.
        writeKit(dir, "old", """
            {"name": "Old", "onJoin": false, "cooldown": "1m", "claims": false, "maxClaims": 0, "permission": null,
             "costMoney": false, "cost": 0, "displayItem": {"material": "minecraft:chest"},
             "items": [{"material": "minecraft:bread", "amount": 4, "displayname": "&eBread"}],
             "commands": [{"command": "say legacy %player%", "displayItem": {"material": "minecraft:paper"}}]}
        """.trimIndent())
        val out = runServer(dir, """
            join Alex op
            Alex /kit claim old
            Alex inv
        """)
        assertContains(out, "[Alex] inv 0: 4x minecraft:bread \"Bread\"")
        assertContains(out, "[Server] command: /say legacy Alex")
        // Loading rewrites the kit file in place as a rewards array and drops the old keys.
        val rewritten = File(dir, "config/shadowkits/kits/old.json").readText()
        assertContains(rewritten, "\"rewards\"")
        assertFalse("\"items\"" in rewritten || "\"commands\"" in rewritten)
        // The single backup holds the file as it was first written.
        assertContains(File(dir, "config/shadowkits/backups/kits").listFiles()!!.single().readText(), "\"items\"")
    }
}
