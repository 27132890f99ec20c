package org.rensalix.shadowkits

import java.io.File
import java.util.concurrent.TimeUnit

/** Runs the console server (stubs' net.minecraft.server.Main) in its own JVM, in [dir], with [script] as its input. */
fun runServer(dir: File, script: String, vararg args: String): String {
    dir.mkdirs()
    val classpath = System.getProperty("surefire.test.class.path") ?: System.getProperty("java.class.path")
    val java = File(System.getProperty("java.home"), "bin/java").path
    val process = ProcessBuilder(java, "-cp", classpath, "net.minecraft.server.Main", *args)
        .directory(dir).redirectErrorStream(true).start()
    process.outputStream.bufferedWriter().use { it.write(script.trimIndent() + "\n") }
    val output = process.inputStream.bufferedReader().readText()
    check(process.waitFor(60, TimeUnit.SECONDS)) { "server did not stop" }
    return output
}

/** A fresh working directory for one test. */
fun workDir(name: String): File = File("work", name).also { it.deleteRecursively() }

/** Writes config/shadowkits/kits/<name>.json as a user would. */
fun writeKit(dir: File, name: String, json: String) {
    File(dir, "config/shadowkits/kits/$name.json").apply { parentFile.mkdirs() }.writeText(json)
}

/** A kit with the fields users write; [extra] adds or overrides fields. */
fun kitJson(name: String, extra: String = "", rewards: String = """[{"type": "item", "material": "minecraft:diamond"}]""") = """
    {"name": "$name", "onJoin": false, "cooldown": "0s", "claims": false, "maxClaims": 0, "permission": null,
     "costMoney": false, "cost": 0, "claimSound": "minecraft:entity.player.levelup", "page": 1, "slotOnPage": 10,
     "displayItem": {"material": "minecraft:chest"}, "rewards": $rewards $extra}
""".trimIndent()
