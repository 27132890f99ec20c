package org.rensalix.shadowkits.utils

import net.minecraft.class_2960
import net.minecraft.class_3222
import net.minecraft.class_3414
import net.minecraft.class_3419

object SoundHelper {
    /** Plays the sound [id] to the player alone; a null id plays nothing. */
    fun play(player: class_3222, id: String?, volume: Float = 1.0f, pitch: Float = 1.0f) {
        if (id == null) return
        player.method_17356(class_3414.method_47908(class_2960.method_60654(id)), class_3419.field_15250, volume, pitch)
    }
}
