/*
 * Maps a menu slot count to a class_3917 constant, one for each size from 9 to 54 in steps of 9;
 * any other size throws IllegalArgumentException.
 */
package org.rensalix.shadowkits.gui

import net.minecraft.class_3917

object GuiTypes {
    fun fromSize(size: Int): class_3917<*> = when (size) {
        9  -> class_3917.field_18664
        18 -> class_3917.field_18665
        27 -> class_3917.field_17326
        36 -> class_3917.field_18666
        45 -> class_3917.field_18667
        54 -> class_3917.field_17327
        else -> throw IllegalArgumentException("Invalid GUI size: $size (9..54, multiplu de 9)")
    }

}
