// Stand-in: plain Fabric API Event: listeners in registration order, called through the invoker.
package net.fabricmc.fabric.api.event

import java.util.concurrent.CopyOnWriteArrayList

class Event<T>(private val invokerFactory: (List<T>) -> T) {
    private val handlers = CopyOnWriteArrayList<T>()

    fun register(listener: T) {
        handlers.add(listener)
    }

    fun invoker(): T = invokerFactory(handlers)
}
