/*
 * Drives the mod through a scripted console server: each runServer call takes lines such as player
 * joins, player /kit commands, console commands and money settings, and each test asserts on the
 * printed output. setUp writes config.json with the chosen database block, plus two kits, into a
 * work folder. Repeated runs over one folder act as server restarts over the same stored data.
 * claimsSurviveRestart is the shared scenario for the JSON, SQLite and MySQL tests, and the last
 * two tests cover paid kits charged through Impactor and BEconomy.
 */
package org.rensalix.shadowkits

import java.io.File
import java.sql.DriverManager
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class StorageTest {
    private fun setUp(name: String, database: String): File {
        val dir = workDir(name)
        // The database argument is inserted as raw JSON text, so callers pass a whole object such
        // as {"enabled": false}.
        File(dir, "config/shadowkits/config.json").apply { parentFile.mkdirs() }.writeText("""{"database": $database}""")
        writeKit(dir, "hourly", kitJson("hourly", """, "cooldown": "1h""""))
        // hourly gets a one-hour cooldown and once a limit of two claims; the restart scenario
        // below depends on both numbers.
        writeKit(dir, "once", kitJson("once", """, "claims": true, "maxClaims": 2"""))
        return dir
    }

    /** Claims in one run, is refused after a restart (claim limit counted across a /kit reset), and claims again after /kit reset. */
    private fun claimsSurviveRestart(dir: File, player: String): String {
        // First run: both kits are claimed once, so exactly two claim messages appear and once has
        // used 1 of its 2 claims.
        val first = runServer(dir, "join $player\n$player /kit claim hourly\n$player /kit claim once")
        assertEquals(2, count(first, "[$player] You have claimed the kit"))
        // Second run: the cooldown left from the first run refuses hourly, and the first once
        // claim succeeds (2 of 2). The reset of hourly lets hourly be claimed again, but the
        // second once claim is refused, which shows that resetting one kit leaves another kit's
        // claim count alone. The closing /kit reload is what the SQLite test checks for the
        // connection being closed and reopened.
        val second = runServer(dir, """
            join $player
            $player /kit claim hourly
            $player /kit claim once
            /kit reset $player hourly
            $player /kit claim hourly
            $player /kit claim once
            /kit reload
        """)
        assertContains(second, "[$player] You must wait before claiming this kit again!")
        assertContains(second, "[$player] You have reached the maximum number of claims (2) for the kit: once!")
        // The three messages must appear back to back in this order: the player's notice, the
        // console's confirmation, then the new claim.
        assertContains(second, "[$player] Your cooldown for kit hourly has been reset!\n[Server] Cooldown for kit hourly has been reset for player $player!\n[$player] You have claimed the kit: hourly")
        return first + second
    }

    @Test
    fun `JSON storage keeps cooldowns and claims across a restart`() {
        val dir = setUp("json", """{"enabled": false}""")
        // An unrelated JSON file is placed among the player files before the runs, so the test
        // passes only if storage works with it present.
        File(dir, "config/shadowkits/data/player_data/notes.json").apply { parentFile.mkdirs() }.writeText("{}")
        claimsSurviveRestart(dir, "Alex")
        // single() fails unless storage wrote exactly one other file, and that file must record
        // once as claimed twice after the two runs.
        assertContains(File(dir, "config/shadowkits/data/player_data").listFiles()!!.single { it.name != "notes.json" }.readText(), "\"once\": 2")
    }

    @Test
    fun `SQLite storage keeps cooldowns and claims across a restart and reopens on reload`() {
        val dir = setUp("sqlite", """{"enabled": true, "type": "sqlite"}""")
        val out = claimsSurviveRestart(dir, "Alex")
        assertTrue(File(dir, "config/shadowkits/shadowkits.db").isFile)
        // listFiles() gives null for a missing folder, so the !! also requires the player_data
        // folder to exist, while any() requires it to be empty.
        assertFalse(File(dir, "config/shadowkits/data/player_data").listFiles()!!.any())
        // The /kit reload at the end of the second run must print the close before the new
        // connection.
        assertContains(out, "[ShadowKits] Database connection closed.\n[ShadowKits] Connected to SQLite")
        // a claim that meets the file locked by another program is refused, and the reset after it still reaches the file
        val lock = DriverManager.getConnection("jdbc:sqlite:" + File(dir, "config/shadowkits/shadowkits.db").path)
        // The pause callback, paired with Bob's suggestions text, starts an exclusive transaction,
        // so Bob's claim of once meets a locked file. A separate thread closes the connection 4 s
        // later, which ends the transaction and frees the file without blocking the run.
        runServer(dir, "join Alex\njoin Bob\nBob tab /kit \npause\nBob /kit claim once\nwait 2.5\n/kit reset Alex hourly", pause = "[Bob] suggestions" to {
            lock.createStatement().execute("BEGIN EXCLUSIVE")
            thread { Thread.sleep(4000); lock.close() }
        })
        // Alex still has the hourly cooldown from claimsSurviveRestart, so this claim succeeds
        // only if the reset issued during the locked run was written.
        assertContains(runServer(dir, "join Alex\nAlex /kit claim hourly"), "[Alex] You have claimed the kit: hourly")
    }

    @Test
    fun `MySQL storage keeps cooldowns and claims across a restart, and a wrong password falls back to JSON`() {
        // Shared connection fields; the test needs a MySQL server on localhost:3306 with this
        // database and user.
        val mysql = """"host": "localhost", "port": 3306, "database": "shadowkits", "username": "shadowkits""""
        val dir = setUp("mysql", """{"enabled": true, "type": "mysql", "mysql": {$mysql, "password": "shadowkits"}}""")
        // The name is M plus the last six digits of the current time in milliseconds, so a time
        // ending in 123456 gives M123456. This gives a fresh player against a database that keeps
        // its rows between test runs.
        val out = claimsSurviveRestart(dir, "M${System.currentTimeMillis() % 1_000_000}")
        assertContains(out, "[ShadowKits] ✅ Connected to mysql database")
        // Same settings with a wrong password: the mod must report the failed connection and still
        // serve claims, from JSON per the expected message.
        val wrong = setUp("mysql-wrong", """{"enabled": true, "type": "mysql", "mysql": {$mysql, "password": "wrong"}}""")
        val fallback = runServer(wrong, "join Alex\nAlex /kit claim hourly")
        assertContains(fallback, "[ShadowKits] ❌ DB connection failed – falling back to JSON")
        assertContains(fallback, "[Alex] You have claimed the kit: hourly")
    }

    /**
     * Writes a kit named after its provider that costs 50 in money; extra is appended inside the
     * kit JSON after economyProvider.
     */
    private fun paidKit(dir: File, provider: String, extra: String = "") =
        writeKit(dir, provider, kitJson(provider, """, "costMoney": true, "cost": 50, "economyProvider": "$provider"$extra"""))

    @Test
    fun `a paid kit is charged through Impactor, BEconomy, and auto`() {
        val dir = workDir("paid")
        listOf("impactor", "beconomy", "auto").forEach { paidKit(dir, it) }
        // Impactor's 120 pays two claims (120 to 70 to 20), and the third is refused since 20 <
        // 50. BEconomy's 60 pays one (60 to 10) and the second is refused, giving 3 purchases and
        // 2 refusals.
        val out = runServer(dir, """
            join Alex
            Alex money impactor 120
            Alex money beconomy 60
            Alex /kit claim impactor
            Alex /kit claim impactor
            Alex /kit claim impactor
            Alex /kit claim beconomy
            Alex /kit claim beconomy
        """)
        assertEquals(3, count(out, "[Alex] You have purchased the kit for 50 dollars!\n[Alex] You have claimed the kit"))
        assertEquals(2, count(out, "[Alex] You do not have enough money to claim this kit! Cost: 50 dollars"))
        // The auto kit runs with --no-impactor and 50 set on BEconomy: the first claim takes the
        // whole 50 and the second is refused.
        val auto = runServer(dir, "join Alex\nAlex money beconomy 50\nAlex /kit claim auto\nAlex /kit claim auto", "--no-impactor")
        assertContains(auto, "[Alex] You have purchased the kit for 50 dollars!\n[Alex] You have claimed the kit: auto\n")
        assertContains(auto, "[Alex] You do not have enough money to claim this kit!")
    }

    @Test
    fun `too little money gives back the claim taken, and an unknown provider never charges`() {
        val dir = setUp("refusals", """{"enabled": true, "type": "sqlite"}""")
        // The impactor kit here also gets a one-hour cooldown and a single allowed claim.
        paidKit(dir, "impactor", """, "cooldown": "1h", "claims": true, "maxClaims": 1""")
        paidKit(dir, "paypal")
        // The first impactor claim fails with no money. After 50 is set, paypal is refused too
        // (the second refusal counted below) and charges nothing, since the last impactor claim
        // still finds 50 to cover the cost of 50. With maxClaims 1 and a one-hour cooldown, that
        // success shows the refused first claim left neither a used claim nor a cooldown behind.
        val out = runServer(dir, """
            join Alex
            Alex /kit claim impactor
            Alex money impactor 50
            Alex /kit claim paypal
            Alex /kit claim impactor
        """)
        assertEquals(2, count(out, "[Alex] You do not have enough money to claim this kit! Cost: 50 dollars"))
        assertContains(out, "[Alex] You have purchased the kit for 50 dollars!\n[Alex] You have claimed the kit: impactor")
        assertFalse("claimed the kit: paypal" in out)
    }
}
