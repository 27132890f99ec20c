// Stand-in: a plain Minecraft 1.21.1 server. `execute` runs a task at once on the server thread and queues it from
// any other thread; the console server runs the queue between its input lines.
package net.minecraft.server

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_2960
import net.minecraft.class_3218
import net.minecraft.class_3324
import net.minecraft.class_5455

open class MinecraftServer {
    private val thread = Thread.currentThread()
    private val tasks = LinkedBlockingQueue<Runnable>()
    private val commandManager = class_2170()
    private val playerManager = class_3324()
    private val registryManager = class_5455.class_6890()
    private val overworld = class_3218(class_2960("minecraft", "overworld"))

    fun execute(task: Runnable) {
        if (Thread.currentThread() === thread) task.run() else tasks.add(task)
    }

    fun method_3734() = commandManager

    fun method_3739() = class_2168(this, null, 4, "Server")

    fun method_3760() = playerManager

    fun method_30611() = registryManager

    fun method_30002() = overworld

    /** Stand-in only: runs the queued tasks, waiting for more until [untilMillis]. */
    fun runTasks(untilMillis: Long = 0) {
        while (true) {
            val wait = untilMillis - System.currentTimeMillis()
            val task = (if (wait > 0) tasks.poll(wait, TimeUnit.MILLISECONDS) else tasks.poll()) ?: if (wait > 0) continue else return
            task.run()
        }
    }
}
