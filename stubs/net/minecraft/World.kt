// Stand-in: plain Minecraft 1.21.1 world, block positions, hit results and interaction results under their intermediary names.
package net.minecraft

/** World */
open class class_1937(@JvmField val field_9236: Boolean, private val key: class_5321<class_1937>) {
    fun method_27983(): class_5321<class_1937> = key
}

/** ServerWorld */
class class_3218(id: class_2960) : class_1937(false, class_5321(class_2960("minecraft", "dimension"), id))

/** BlockPos */
data class class_2338(private val x: Int, private val y: Int, private val z: Int) {
    fun method_10263() = x
    fun method_10264() = y
    fun method_10260() = z
}

/** HitResult, with its Type */
abstract class class_239 {
    abstract fun method_17783(): class_240

    enum class class_240 { field_1333, field_1332, field_1331 }
}

/** BlockHitResult: a block, or a miss */
class class_3965(private val missed: Boolean, private val pos: class_2338) : class_239() {
    override fun method_17783() = if (missed) class_240.field_1333 else class_240.field_1332

    fun method_17777() = pos
}

/** Hand */
enum class class_1268 { field_5808, field_5810 }

/** Direction */
enum class class_2350 { field_11033, field_11036, field_11043, field_11035, field_11039, field_11034 }

/** ActionResult */
enum class class_1269(private val yarn: String) {
    field_5812("SUCCESS"), field_21466("CONSUME"), field_5811("PASS"), field_5814("FAIL");

    override fun toString() = yarn
}

/** SoundEvent */
data class class_3414(private val id: class_2960) {
    fun method_14833() = id

    companion object {
        @JvmStatic
        fun method_47908(id: class_2960) = class_3414(id)
    }
}

/** SoundCategory */
enum class class_3419 { field_15250, field_15248 }
