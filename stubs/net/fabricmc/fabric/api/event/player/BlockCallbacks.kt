// Stand-in: plain Fabric API UseBlockCallback and AttackBlockCallback: the first listener that answers other than PASS wins.
package net.fabricmc.fabric.api.event.player

import net.fabricmc.fabric.api.event.Event
import net.minecraft.class_1268
import net.minecraft.class_1269
import net.minecraft.class_1657
import net.minecraft.class_1937
import net.minecraft.class_2338
import net.minecraft.class_2350
import net.minecraft.class_3965

fun interface UseBlockCallback {
    fun interact(player: class_1657, world: class_1937, hand: class_1268, hitResult: class_3965): class_1269

    companion object {
        @JvmField
        val EVENT = Event<UseBlockCallback> { list ->
            UseBlockCallback { player, world, hand, hit ->
                list.asSequence().map { it.interact(player, world, hand, hit) }.firstOrNull { it != class_1269.field_5811 } ?: class_1269.field_5811
            }
        }
    }
}

fun interface AttackBlockCallback {
    fun interact(player: class_1657, world: class_1937, hand: class_1268, pos: class_2338, direction: class_2350): class_1269

    companion object {
        @JvmField
        val EVENT = Event<AttackBlockCallback> { list ->
            AttackBlockCallback { player, world, hand, pos, direction ->
                list.asSequence().map { it.interact(player, world, hand, pos, direction) }.firstOrNull { it != class_1269.field_5811 } ?: class_1269.field_5811
            }
        }
    }
}
