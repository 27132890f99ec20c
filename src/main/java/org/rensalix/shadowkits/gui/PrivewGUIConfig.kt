/*
 * Stores each kit's preview-menu layout as a JSON file under config/shadowkits/gui/previews, named
 * after the lowercased kit name. getFor looks for a kit's layout in this order: the kit's new
 * file, then an old per-kit file, then the old global menu file. An old per-kit file is copied
 * into the new location and then moved into backups. Otherwise a layout is converted from the old
 * global file, or from built-in defaults, and written out. The old global file is parsed once and
 * cached until resetCacheTemplate clears the cache. saveFor overwrites the kit's file.
 */
package org.rensalix.shadowkits.gui

import com.google.gson.reflect.TypeToken
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

import org.rensalix.shadowkits.config.KitsConfig

object PrivewGUIConfig {

    /**
     * Slots are stored as strings so that ranges such as "10..16" can sit beside single numbers;
     * migration from the old format always writes single numbers, one per slot.
     */
    data class PerKitPreviewConfig(
        val title: String = "&6Kit Preview: %kit%",
        val size: Int = 54,
        val fillersEnabled: Boolean = true,
        val fillers: MutableList<Filler> = mutableListOf(
            Filler(
                name = " ",
                icon = "minecraft:black_stained_glass_pane",
                slots = listOf(
                    "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
                    "17", "18", "26", "27",
                    "35", "36", "44",
                    "45", "46", "47", "48", "50", "51", "52", "53"
                )
            )
        ),
        val closeButton: Button? = Button(
            slot = 49,
            icon = "minecraft:barrier",
            name = "&cClose"
        ),
        val contentSlots: List<String> = listOf("10..16", "19..25", "28..34", "37..43")
    )

    /**
     * New layout: gui/previews holds per-kit files and backups holds renamed or copied old files,
     * all under rootDir.
     */
    private val rootDir = File("config/shadowkits")
    private val guiDir = File(rootDir, "gui")
    private val previewsDir = File(guiDir, "previews")
    private val backupsDir = File(rootDir, "backups")

    // Legacy locations, migrated into the new layout on first access
    private val oldPerKitDir = File(rootDir, "previews")
    private val oldGlobalFile = File(rootDir, "menu_preview.json")

    /**
     * Set after the first backup attempt of the old global file, even if that copy failed, so the
     * copy is not retried.
     */
    @Volatile private var oldBackedUpOnce = false

    @Suppress("unused")
    internal data class OldButtonConfig(
        val slot: Int,
        val material: String,
        val name: String,
        val customModelData: Int? = null
    )

    @Suppress("unused")
    internal data class OldPreviewMenuConfig(
        val title: String = "&6Kit Preview",
        val size: Int = 54,
        val fillItem: String = "minecraft:black_stained_glass_pane",
        val fillerName: String = " ",
        val fillerCustomModelData: Int? = null,
        val fillersEnabled: Boolean = true,
        val fillerSlots: List<Int> = listOf(0,1,2,3,4,5,6,7,8, 9,17, 18,26, 27,35, 36,44, 45,46,47,48,50,51,52,53),
        val previewSlots: List<Int> = listOf(
            10,11,12,13,14,15,16,
            19,20,21,22,23,24,25,
            28,29,30,31,32,33,34,
            37,38,39,40,41,42,43
        ),
        val closeButton: OldButtonConfig = OldButtonConfig(49, "minecraft:barrier", "&cClose")
    )

    /**
     * Holds the parsed old global config so each kit without a file reuses one parse;
     * resetCacheTemplate nulls it to force a re-read.
     */
    @Volatile private var cachedTemplateFromOld: OldPreviewMenuConfig? = null

    internal fun ensureTemplateFromOld(): OldPreviewMenuConfig {
        cachedTemplateFromOld?.let { return it }
        val cfg = when {
            oldGlobalFile.exists() -> {
                try {
                    val t = object : TypeToken<OldPreviewMenuConfig>() {}.type
                    val loaded: OldPreviewMenuConfig = KitsConfig.gson.fromJson(oldGlobalFile.readText(), t)
                    backupOldGlobalOnce()
                    loaded
                } catch (e: Exception) {
                    OldPreviewMenuConfig()
                }
            }
            else -> OldPreviewMenuConfig()
        }
        cachedTemplateFromOld = cfg
        return cfg
    }

    private fun backupOldGlobalOnce() {
        if (oldBackedUpOnce) return
        // copyTo throws if the target exists or the folder is missing; runCatching swallows that,
        // so a failed backup never blocks loading.
        runCatching {
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            val bak = File(backupsDir, "menu_preview_$stamp.json")
            oldGlobalFile.copyTo(bak)
        }
        oldBackedUpOnce = true
    }

    /**
     * Moves the file rather than copying it, so the old per-kit file is gone afterwards and cannot
     * be migrated a second time; a failed rename is ignored.
     */
    private fun backupOnce(file: File, prefix: String) {
        runCatching {
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
            val bak = File(backupsDir, "${prefix}_$stamp.json")
            bak.parentFile.mkdirs()
            file.renameTo(bak)
        }
    }

    /**
     * Converts old integer slots to strings, for example fillerSlots [0, 1, 9] becomes ["0", "1",
     * "9"], and wraps the single old filler in a one-item list.
     */
    private fun migrateOldToNew(old: OldPreviewMenuConfig, kitName: String): PerKitPreviewConfig {
        val filler = Filler(
            name = old.fillerName,
            icon = old.fillItem,
            slots = old.fillerSlots.map { it.toString() },
            modelData = old.fillerCustomModelData,
            glow = false,
            hideAdditionalTooltip = true
        )
        val closeBtn = Button(
            slot = old.closeButton.slot,
            icon = old.closeButton.material,
            name = old.closeButton.name,
            modelData = old.closeButton.customModelData
        )
        return PerKitPreviewConfig(
            title = old.title,
            size = old.size,
            fillersEnabled = old.fillersEnabled,
            fillers = mutableListOf(filler),
            closeButton = closeBtn,
            contentSlots = old.previewSlots.map { it.toString() }
        )
    }

    fun resetCacheTemplate() { cachedTemplateFromOld = null }

    fun getFor(kitName: String): PerKitPreviewConfig {
        previewsDir.mkdirs()
        backupsDir.mkdirs()

        // Lowercasing means "PvP" and "pvp" share one file.
        val newFile = File(previewsDir, "${kitName.lowercase()}_preview.json")
        if (newFile.exists()) {
            return load(newFile, PerKitPreviewConfig())
        }

        // An old per-kit file is copied as-is into the new location, then backed up
        val oldPerKit = File(oldPerKitDir, "${kitName.lowercase()}_preview.json")
        if (oldPerKit.exists()) {
            // If the old file can't be read, control falls through to the template path, which
            // writes a fresh file and leaves the old one in place.
            val txt = runCatching { oldPerKit.readText() }.getOrNull()
            if (txt != null) {
                newFile.parentFile.mkdirs()
                newFile.writeText(txt)
                backupOnce(oldPerKit, "preview_${kitName.lowercase()}")
                return load(newFile, PerKitPreviewConfig())
            }
        }

        val template = ensureTemplateFromOld()
        val migrated = migrateOldToNew(template, kitName)
        // Writing the result means the next call for this kit takes the first branch.
        newFile.writeText(KitsConfig.gson.toJson(migrated))
        return migrated
    }

    fun saveFor(kitName: String, cfg: PerKitPreviewConfig) {
        val f = File(previewsDir, "${kitName.lowercase()}_preview.json")
        f.parentFile.mkdirs()
        f.writeText(KitsConfig.gson.toJson(cfg))
    }

    /**
     * reified lets TypeToken capture the real T at each call site; a null parse result (such as
     * from empty text) or any exception returns the fallback.
     */
    private inline fun <reified T> load(file: File, fallback: T): T {
        return try {
            KitsConfig.gson.fromJson<T>(file.readText(), object : TypeToken<T>() {}.type) ?: fallback
        } catch (e: Exception) {
            fallback
        }
    }
}
