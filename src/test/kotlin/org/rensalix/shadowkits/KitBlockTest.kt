/*
 * Checks kits linked to blocks in the world. An op looks at a block and links it with /kit block
 * set; after that, use (right click) and attack (left click) on the block open a preview screen or
 * claim the kit, depending on the per-kit settings in gui/block_previews. The links are stored in
 * data/blockdata.json, so later runs in the same directory still find them. The [Server] use and
 * attack lines show the result the server returned, SUCCESS or PASS.
 */
package org.rensalix.shadowkits

import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class KitBlockTest {
    @Test
    fun `a linked block previews on right click and claims on left click, across a restart`() {
        val dir = workDir("block")
        writeKit(dir, "daily", kitJson("daily"))
        // look picks the target block; the link file and a default block preview file are written
        // when the link is set.
        val out = runServer(dir, """
            join Alex op
            Alex look 4 64 -2
            Alex /kit block set daily
            Alex use 4 64 -2
            Alex click 49
            Alex attack 4 64 -2
        """)
        assertContains(out, "[Alex] You've set the block (4 64 -2) for kit daily.")
        assertContains(File(dir, "config/shadowkits/data/blockdata.json").readText(), "\"dimension\": \"minecraft:overworld\"")
        assertContains(File(dir, "config/shadowkits/gui/block_previews/daily_block_preview.json").readText(), "\"leftClickAction\": \"claim\"")
        assertContains(out, "[Alex] screen opened: \"Block Kit Preview: daily\"")
        assertContains(out, "[Alex]   slot 10: 1x minecraft:diamond")
        // Slot 49 only closes the preview. The claim that follows comes from the left click, which
        // the generated file sets to claim.
        assertContains(out, "[Server] use -> SUCCESS\n[Alex] screen closed\n[Alex] You have claimed the kit: daily")
        assertContains(out, "[Server] attack -> SUCCESS")
        // The restart proves the link was loaded from disk. After unset, a left click gets PASS
        // and claims nothing.
        val again = runServer(dir, "join Alex op\nAlex use 4 64 -2\nAlex look 4 64 -2\nAlex /kit block unset\nAlex attack 4 64 -2")
        assertContains(again, "[Alex] screen opened: \"Block Kit Preview: daily\"")
        assertContains(again, "[Alex] You've unlinked the kit from the block (4 64 -2).\n[Server] attack -> PASS")
        assertFalse("claimed" in again)
        // A JSON array cut short makes the link file unreadable. Setting a block then logs the
        // error, and the file is copied unchanged into backups under a blockdata_ name.
        val partial = """[{"x": 4, "y": 64, "z": -2, "dimension": "minecraft:overworld", "kitName": "daily"},"""
        File(dir, "config/shadowkits/data/blockdata.json").writeText(partial)
        val broken = runServer(dir, "join Alex op\nAlex look 9 9 9\nAlex /kit block set daily")
        assertContains(broken, "[ShadowKits] ❌ Could not read config/shadowkits/data/blockdata.json")
        assertEquals(partial, File(dir, "config/shadowkits/backups").listFiles()!!.first { it.name.startsWith("blockdata_") }.readText())
    }

    @Test
    fun `click actions, allowClaim, unlinked blocks, and the kit permission`() {
        val dir = workDir("block-rules")
        writeKit(dir, "none", kitJson("none"))
        writeKit(dir, "noclaim", kitJson("noclaim"))
        writeKit(dir, "vip", kitJson("vip", """, "permission": "kit.vip""""))
        File(dir, "config/shadowkits/gui/block_previews").mkdirs()
        File(dir, "config/shadowkits/gui/block_previews/none_block_preview.json").writeText("""{"leftClickAction": "none", "rightClickAction": "claim"}""")
        File(dir, "config/shadowkits/gui/block_previews/noclaim_block_preview.json").writeText("""{"leftClickAction": "claim", "allowClaim": false}""")
        // The first set comes before any look and is refused. Block 1 is linked to none (right
        // click claims, left click does nothing), block 2 to noclaim (left click would claim but
        // allowClaim is false), block 3 to vip. Block 9 9 9 is never linked.
        val out = runServer(dir, """
            join Alex op
            join Bob
            Alex /kit block set none
            Alex look 1 1 1
            Alex /kit block set nokit
            Alex /kit block set none
            Alex look 2 1 1
            Alex /kit block set noclaim
            Alex look 3 1 1
            Alex /kit block set vip
            Alex attack 1 1 1
            Alex use 1 1 1
            Alex attack 2 1 1
            Alex use 9 9 9
            Bob use 3 1 1
            Bob attack 3 1 1
        """)
        assertContains(out, "[Alex] Look at a block within 6 blocks to use this command!")
        assertContains(out, "[Alex] Kit nokit does not exist!")
        // The left click on none's block still returns SUCCESS without claiming; the claim comes
        // from the right click after it.
        assertContains(out, "[Server] attack -> SUCCESS\n[Alex] You have claimed the kit: none")
        assertEquals(1, Regex("claimed the kit: none").findAll(out).count())
        assertFalse("claimed the kit: noclaim" in out)
        // Using an unlinked block returns PASS.
        assertContains(out, "[Server] use -> PASS")
        assertContains(out, "[Bob] screen opened: \"Block Kit Preview: vip\"")
        // Bob, who lacks the permission, can still open vip's preview, but his left click is
        // refused while still returning SUCCESS.
        assertContains(out, "[Bob] You do not have permission to use this kit!\n[Server] attack -> SUCCESS")
    }
}
