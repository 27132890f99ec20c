package org.rensalix.shadowkits.utils

import net.minecraft.class_2168

/**
 * Permission checks. No permissions mod is present, so a node is granted by the source's permission level.
 */
class PermissionsSystem {
    fun hasPermission(source: class_2168, node: String, level: Int): Boolean = source.method_9259(level)
}
