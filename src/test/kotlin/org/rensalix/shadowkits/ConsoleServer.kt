package org.rensalix.shadowkits

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Runs the console server (stubs' net.minecraft.server.Main) in its own JVM, in [dir], with [script] as its input.
 * At a line `pause` it waits until the output holds [pause]'s text, then runs [pause]'s action and goes on.
 */
fun runServer(dir: File, script: String, vararg args: String, pause: Pair<String, () -> Unit>? = null): String {
    // ProcessBuilder.directory needs an existing directory.
    dir.mkdirs()
    // Surefire puts the test classpath in this property. Elsewhere the JVM's own classpath is
    // used.
    val classpath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
    val java = File(System.getProperty("java.home"), "bin/java").path
    val process = ProcessBuilder(java, "-cp", classpath, "net.minecraft.server.Main", *args)
        .directory(dir).redirectErrorStream(true).start()
    val output = StringBuffer()
    // Output is drained on its own thread, so the server never blocks on a full pipe. StringBuffer
    // is used because the script thread reads it while this thread appends.
    val reader = Thread { process.inputStream.bufferedReader().forEachLine { output.append(it).append('\n') } }.apply { start() }
    // Closing the input at the end of the script is what ends the server, which waitFor below
    // relies on.
    process.outputStream.bufferedWriter().use { input ->
        script.trimIndent().lines().forEach { line ->
            if (line == "pause" && pause != null) {
                // Flush first, so every line before the pause has reached the server before we
                // wait for its output.
                input.flush()
                val until = System.currentTimeMillis() + 30_000
                // The wait gives up after 30 s and runs the action anyway, so a missed marker
                // shows up as a failed assertion later.
                while (pause.first !in output && System.currentTimeMillis() < until) Thread.sleep(20)
                pause.second()
            } else {
                input.write(line + "\n")
            }
        }
    }
    check(process.waitFor(60, TimeUnit.SECONDS)) { "server did not stop" }
    // Join so the output holds every line the server printed before it is returned.
    reader.join()
    return output.toString()
}

/** A fresh working directory for one test. */
fun workDir(name: String): File = File("work", name).also { it.deleteRecursively() }

/** Writes config/shadowkits/kits/<name>.json as a user would. */
fun writeKit(dir: File, name: String, json: String) {
    // Creates the kits directory as needed, so a test can write a kit before the first start.
    File(dir, "config/shadowkits/kits/$name.json").apply { parentFile.mkdirs() }.writeText(json)
}

/** A kit with the fields users write; [extra] adds or overrides fields. */
fun kitJson(name: String, extra: String = "", rewards: String = """[{"type": "item", "material": "minecraft:diamond"}]""") = """
    {"name": "$name", "onJoin": false, "cooldown": "0s", "claims": false, "maxClaims": 0, "permission": null,
     "costMoney": false, "cost": 0, "claimSound": "minecraft:entity.player.levelup", "page": 1, "slotOnPage": 10,
     "displayItem": {"material": "minecraft:chest", "amount": 1, "displayname": "&a$name", "cooldownLore": true}, "rewards": $rewards $extra}
""".trimIndent()

/** How often [text] stands in [out]. */
fun count(out: String, text: String) = Regex(Regex.escape(text)).findAll(out).count()
