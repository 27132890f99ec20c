/*
 * Checks the first start and the colour parser. The first test runs a server in an empty directory
 * and expects the default config and the starter example kit to be written, claimable by an op and
 * refused to a non-op. The second test calls CustomColorParser.processAllFormats directly, with no
 * server, and compares each styled part of the result with a style built by hand.
 */
package org.rensalix.shadowkits

import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import net.minecraft.class_124
import net.minecraft.class_2583
import net.minecraft.class_5251
import org.rensalix.shadowkits.utils.CustomColorParser

class StartTest {
    @Test
    fun `the start writes the config and the example kit, and an op claims it`() {
        val dir = workDir("start")
        val out = runServer(dir, """
            join Alex op
            Alex /kit claim starter
            Alex inv
            join Bob
            Bob /kit create x
        """)
        assertTrue(File(dir, "config/shadowkits/config.json").isFile)
        assertTrue(File(dir, "config/shadowkits/kits/starter.json").isFile)
        assertContains(out, "[Alex] You have claimed the kit: Starter")
        assertContains(out, "[Server] command: /give Alex minecraft:cooked_beef 16")
        assertContains(out, "[Server] command: /effect give Alex minecraft:regeneration 5 1 true")
        assertContains(out, "[Server] command: /say ShadowKits: Command pack reward for Alex")
        // The starter's random command reward may pick any of these three, so a regex accepts
        // each.
        assertTrue(Regex("""\[Server] command: /(effect give Alex minecraft:(strength|speed)|say ShadowKits: Good luck, Alex!)""").containsMatchIn(out))
        assertContains(out, "[Alex] inv 0: 1x minecraft:iron_pickaxe \"Iron Pickaxe\" lore=[Handy starter tool] {minecraft:enchantments={minecraft:unbreaking=2}")
        assertContains(out, "[Alex] inv 1: 32x minecraft:oak_log \"Oak Logs\"")
        assertContains(out, "[Alex] inv 2: 16x minecraft:torch \"Torches\"")
        // The random item reward in slot 3 may be any of the three choices shown.
        assertTrue(Regex("""\[Alex] inv 3: (1x minecraft:diamond|3x minecraft:gold_ingot|5x minecraft:iron_ingot) """).containsMatchIn(out))
        // Bob is not op, so /kit create is unknown to him and no kit x is made.
        assertContains(out, "[Bob] Unknown or incomplete command")
        assertTrue("Kit x has been created" !in out)
    }

    @Test
    fun `colour codes, formats, reset and hex colours become styled parts`() {
        // An & followed by a letter sets a colour or format, &r resets, and &# with six hex digits
        // sets an RGB colour. The trailing &x stays as plain text.
        val text = CustomColorParser.processAllFormats("&aGreen&l bold&r plain &#12AbEf hex &x")
        val parts = text.method_10855()
        // The text is split at each code and the codes themselves are dropped.
        assertEquals(listOf("Green", " bold", " plain ", " hex &x"), parts.map { it.string })
        val green = class_2583.field_24360.method_10977(class_124.field_1060)
        assertEquals(green, parts[0].method_10866())
        // Adding &l keeps the green, so bold stacks on the current colour.
        assertEquals(green.method_10982(true), parts[1].method_10866())
        // &r drops both the colour and the bold.
        assertEquals(class_2583.field_24360, parts[2].method_10866())
        // The hex digits are read regardless of case: 12AbEf equals 0x12ABEF.
        assertEquals(class_2583.field_24360.method_27703(class_5251.method_27717(0x12ABEF)), parts[3].method_10866())
        // &k, &l, &m, &n and &o each add to the style, so the fifth part carries all five.
        val formats = CustomColorParser.processAllFormats("&k1&l2&m3&n4&o5&c6").method_10855().map { it.method_10866() }
        val all = class_2583.field_24360.method_36141(true).method_10982(true).method_36140(true).method_30938(true).method_10978(true)
        assertEquals(all, formats[4])
        // &c then starts again from a plain style with only its colour set.
        assertEquals(class_2583.field_24360.method_10977(class_124.field_1061), formats[5])
    }
}
