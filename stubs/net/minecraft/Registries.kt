// Stand-in: plain Minecraft 1.21.1 identifiers, registry keys and registries under their intermediary names.
// A registry answers any namespaced id with a plain entry of that id.
package net.minecraft

import java.util.Optional

/** InvalidIdentifierException */
class class_151(message: String) : RuntimeException(message)

/** Identifier */
data class class_2960(val namespace: String, val path: String) {
    override fun toString() = "$namespace:$path"

    companion object {
        private val NAMESPACE = Regex("[a-z0-9_.-]+")
        private val PATH = Regex("[a-z0-9/._-]+")

        @JvmStatic
        fun method_60654(id: String): class_2960 {
            // An id such as `:stone` gets an empty namespace and throws here; Minecraft reads it
            // as minecraft:stone.
            val ns = if (id.contains(':')) id.substringBefore(':') else "minecraft"
            val path = id.substringAfter(':')
            if (!NAMESPACE.matches(ns) || !PATH.matches(path)) throw class_151("Non [a-z0-9/._-] character in identifier: $id")
            return class_2960(ns, path)
        }
    }
}

/** RegistryKey */
data class class_5321<T>(val registry: class_2960, private val value: class_2960) {
    fun method_29177(): class_2960 = value

    companion object {
        @JvmStatic
        fun <T> method_29179(registry: class_5321<out class_2378<T>>, value: class_2960): class_5321<T> =
            class_5321(registry.value, value)

        @JvmStatic
        fun <T> method_29180(registry: class_2960): class_5321<class_2378<T>> = class_5321(class_2960("minecraft", "root"), registry)
    }
}

/** RegistryEntry, with its Reference */
interface class_6880<T> {
    fun comp_349(): T

    data class class_6883<T>(val key: class_5321<T>, val value: T) : class_6880<T> {
        override fun comp_349(): T = value

        override fun toString() = key.method_29177().toString()
    }
}

/** Registry */
open class class_2378<T>(private val key: class_5321<out class_2378<T>>, private val factory: (class_2960) -> T) {
    fun method_10223(id: class_2960): T = factory(id)

    fun method_40264(entryKey: class_5321<T>): Optional<class_6880.class_6883<T>> =
        Optional.of(class_6880.class_6883(entryKey, factory(entryKey.method_29177())))
}

/** DefaultedRegistry */
class class_7922<T>(key: class_5321<out class_2378<T>>, factory: (class_2960) -> T) : class_2378<T>(key, factory)

/** Item */
data class class_1792(val id: class_2960) {
    override fun toString() = id.toString()
}

/** Enchantment */
data class class_1887(val id: class_2960)

/** EntityAttribute */
data class class_1320(val id: class_2960)

/** RegistryKeys */
object class_7924 {
    @JvmField
    val field_41197: class_5321<class_2378<class_1792>> = class_5321.method_29180(class_2960("minecraft", "item"))

    @JvmField
    val field_41265: class_5321<class_2378<class_1887>> = class_5321.method_29180(class_2960("minecraft", "enchantment"))

    @JvmField
    val field_41251: class_5321<class_2378<class_1320>> = class_5321.method_29180(class_2960("minecraft", "attribute"))
}

/** Registries */
object class_7923 {
    @JvmField
    val field_41178: class_7922<class_1792> = class_7922(class_7924.field_41197) { class_1792(it) }
}

/** RegistryWrapper, with its WrapperLookup */
interface class_7225 {
    interface class_7874
}

/** DynamicRegistryManager, with its Immutable form: the server's enchantment and attribute registries */
interface class_5455 {
    fun <E> method_30530(key: class_5321<out class_2378<out E>>): class_2378<E>

    class class_6890 : class_5455, class_7225.class_7874 {
        private val enchantments = class_2378(class_7924.field_41265) { class_1887(it) }
        private val attributes = class_2378(class_7924.field_41251) { class_1320(it) }

        @Suppress("UNCHECKED_CAST")
        override fun <E> method_30530(key: class_5321<out class_2378<out E>>): class_2378<E> = when (key) {
            class_7924.field_41265 -> enchantments
            class_7924.field_41251 -> attributes
            class_7924.field_41197 -> class_7923.field_41178
            else -> throw IllegalStateException("Missing registry: ${key.method_29177()}")
        } as class_2378<E>
    }
}

/** FeatureSet */
class class_7699

/** FeatureFlags */
object class_7701 {
    @JvmField
    val field_40182 = class_7699()
}

/** CommandRegistryAccess */
class class_7157 private constructor(val lookup: class_7225.class_7874) {
    companion object {
        /**
         * features is dropped, so no entry is hidden by feature flags as it is in Minecraft's
         * command registry access.
         */
        @JvmStatic
        fun method_46722(lookup: class_7225.class_7874, features: class_7699) = class_7157(lookup)
    }
}
