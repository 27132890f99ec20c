/*
 * Resolves the block-preview GUI settings for each kit from one JSON file per kit, and decides
 * what a left or right click in that GUI does. getFor looks first in gui/block_previews. Failing
 * that, it copies an older per-kit file from block_previews, or converts a legacy blocks_configs
 * file through the Old models, or finally writes defaults, so a call that returns normally leaves
 * a file in the current place. Old files that were carried over are moved into backups under a
 * timestamped name. Files read from the current place pass through loadAndFix, which restores
 * defaults for absent keys and rewrites the file only when that changed something.
 */
package org.rensalix.shadowkits.gui

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.rensalix.shadowkits.config.KitsConfig

object BlockPrivewGUIConfig {

    /**
     * Results of actionForClick; NONE means the click does nothing.
     */
    enum class ClickAction { PREVIEW, CLAIM, NONE }
    // ---------- New per-kit model ----------
    data class PerKitBlockPreviewConfig(
        val title: String = "&6Block Kit Preview: %kit%",
        val size: Int = 54,
        val fillersEnabled: Boolean = true,

        val fillers: MutableList<Filler> = mutableListOf(
            Filler(
                name = " ",
                icon = "minecraft:black_stained_glass_pane",
                slots = listOf("0","1","2","3","4","5","6","7","8","9","17","18","26","27","35","36","44","45","46","47","48","50","51","52","53")
            )
        ),

        val closeButton: Button? = Button(
            slot = 49,
            icon = "minecraft:barrier",
            name = "&cClose"
        ),

        val contentSlots: List<String> = listOf("10..16","19..25","28..34","37..43"),

        val leftClickAction: String? = "claim",
        val rightClickAction: String? = "preview",
        val allowClaim: Boolean? = true
    )

    /**
     * Relative path, so it resolves against the process working directory.
     */
    private val rootDir = File("config/shadowkits")
    private val guiDir = File(rootDir, "gui")
    private val newDir = File(guiDir, "block_previews")
    private val backupsDir = File(rootDir, "backups")
    /**
     * Read only for migration, never written.
     */
    private val oldDirPerKit = File(rootDir, "block_previews")
    private val oldDirLegacy = File(rootDir, "blocks_configs")

    fun reload() {
        newDir.mkdirs()
        backupsDir.mkdirs()
    }

    fun getFor(kitName: String): PerKitBlockPreviewConfig {
        newDir.mkdirs()
        backupsDir.mkdirs()

        // The kit name is lowercased, so "Diamond" and "diamond" share one file.
        val newFile = File(newDir, "${kitName.lowercase()}_block_preview.json")
        if (newFile.exists()) {
            return loadAndFix(newFile)
        }

        val oldPerKit = File(oldDirPerKit, "${kitName.lowercase()}_block_preview.json")
        if (oldPerKit.exists()) {
            // A read failure here falls through to the legacy lookup and then to defaults.
            val txt = runCatching { oldPerKit.readText() }.getOrNull()
            if (txt != null) {
                newFile.parentFile.mkdirs()
                // The text is copied as it stands; moving the old file afterwards means later
                // calls take the first branch.
                newFile.writeText(txt)
                backupOnce(oldPerKit, "block_preview_${kitName.lowercase()}")
                return loadAndFix(newFile)
            }
        }

        val oldLegacy = File(oldDirLegacy, "block_${kitName.lowercase()}.json")
        if (oldLegacy.exists()) {
            // Unparsable legacy JSON, or a null result, becomes the old-model defaults, which are
            // still migrated, written and backed up.
            val old = runCatching<OldBlockPreviewConfig> {
                KitsConfig.gson.fromJson(oldLegacy.readText(), object : TypeToken<OldBlockPreviewConfig>() {}.type)
            }.getOrNull() ?: OldBlockPreviewConfig()
            val migrated = migrateOldToNew(old)
            // The migrated value is returned directly, without going through loadAndFix.
            newFile.writeText(KitsConfig.gson.toJson(migrated))
            backupOnce(oldLegacy, "block_${kitName.lowercase()}")
            return migrated
        }

        // No file anywhere: defaults are written so the next call finds them.
        val def = PerKitBlockPreviewConfig()
        newFile.writeText(KitsConfig.gson.toJson(def))
        return def
    }

    /**
     * Overwrites unconditionally, unlike ensureKitTemplate, which writes only when the file is
     * absent.
     */
    fun saveFor(kitName: String, cfg: PerKitBlockPreviewConfig) {
        val f = File(newDir, "${kitName.lowercase()}_block_preview.json")
        f.parentFile.mkdirs()
        f.writeText(KitsConfig.gson.toJson(cfg))
    }
    fun ensureKitTemplate(kitName: String) {
        newDir.mkdirs()
        val file = File(newDir, "${kitName.lowercase()}_block_preview.json")
        if (!file.exists()) {
            file.parentFile.mkdirs()
            file.writeText(KitsConfig.gson.toJson(PerKitBlockPreviewConfig()))
        }
    }
    fun actionForClick(cfg: PerKitBlockPreviewConfig, isRightClick: Boolean): ClickAction {
        // A null allowClaim counts as allowed; only an explicit false blocks claiming.
        val allowClaim = cfg.allowClaim != false
        val raw = if (isRightClick) cfg.rightClickAction else cfg.leftClickAction
        // Matching ignores case, so "Claim" and "CLAIM" both select claiming.
        when (raw?.lowercase()) {
            "none" -> return ClickAction.NONE
            "preview" -> return ClickAction.PREVIEW
            "claim" -> return if (allowClaim) ClickAction.CLAIM else ClickAction.NONE
        }
        // Null or unrecognised text falls back per button: for example, "open" on right click
        // gives PREVIEW, while on left click it gives CLAIM, or NONE when allowClaim is false.
        return if (isRightClick) ClickAction.PREVIEW
        else if (allowClaim) ClickAction.CLAIM else ClickAction.NONE
    }


    // ---------- Old models (for migration) ----------
    internal data class OldButtonConfig(
        val slot: Int,
        val material: String,
        val name: String,
        val customModelData: Int? = null
    )

    /**
     * fillerSlots frame the 54-slot inventory except slot 49, which holds the close button;
     * previewSlots are the inner 7×4 block, the same cells the new contentSlots ranges cover.
     */
    internal data class OldBlockPreviewConfig(
        val title: String = "&6Block Kit Preview: %kit%",
        val size: Int = 54,
        val fillersEnabled: Boolean = true,
        val fillItem: String = "minecraft:black_stained_glass_pane",
        val fillerName: String = " ",
        val fillerCustomModelData: Int? = null,
        val fillerSlots: List<Int> = listOf(0,1,2,3,4,5,6,7,8, 9,17, 18,26, 27,35, 36,44, 45,46,47,48,50,51,52,53),
        val previewSlots: List<Int> = listOf(10,11,12,13,14,15,16, 19,20,21,22,23,24,25, 28,29,30,31,32,33,34, 37,38,39,40,41,42,43),
        val closeButton: OldButtonConfig = OldButtonConfig(49, "minecraft:barrier", "&cClose"),
        val leftClickAction: String? = "claim",
        val rightClickAction: String? = "preview",
        val allowClaim: Boolean? = true
    )

    // ---------- Migration ----------
    private fun migrateOldToNew(old: OldBlockPreviewConfig): PerKitBlockPreviewConfig {
        /**
         * glow and hideTooltip have no counterpart in the old model, so they are fixed at false
         * and true.
         */
        val filler = Filler(
            name = old.fillerName,
            icon = old.fillItem,
            slots = old.fillerSlots.map(Int::toString),
            modelData = old.fillerCustomModelData,
            glow = false,
            hideTooltip = true
        )

        val close = Button(
            slot = old.closeButton.slot,
            icon = old.closeButton.material,
            name = old.closeButton.name,
            modelData = old.closeButton.customModelData
        )

        /**
         * Slot numbers become one string each, e.g. 10 becomes "10", rather than being grouped
         * into ranges.
         */
        return PerKitBlockPreviewConfig(
            title = old.title,
            size = old.size,
            fillersEnabled = old.fillersEnabled,
            fillers = mutableListOf(filler),
            closeButton = close,
            contentSlots = old.previewSlots.map(Int::toString),
            leftClickAction = old.leftClickAction,
            rightClickAction = old.rightClickAction,
            allowClaim = old.allowClaim
        )
    }

    /**
     * Moves the file rather than copying it, with a timestamp at one-second resolution. Any
     * exception is swallowed, and if the rename does not happen the old file stays, but getFor
     * still prefers the new file on later calls.
     */
    private fun backupOnce(file: File, prefix: String) {
        runCatching {
            val sdf = SimpleDateFormat("yyyyMMdd_HHmmss")
            val dst = File(backupsDir, "${prefix}_${sdf.format(Date())}.json")
            dst.parentFile.mkdirs()
            file.renameTo(dst)
        }
    }

    private fun readJsonObject(file: File): JsonObject? =
        runCatching { JsonParser.parseString(file.readText()).asJsonObject }.getOrNull()
    private fun loadAndFix(file: File): PerKitBlockPreviewConfig {
        val def = PerKitBlockPreviewConfig()
        // If the file cannot be read, defaults are returned and nothing is written.
        val text = runCatching { file.readText() }.getOrElse { return def }
        // Used only to see which keys the file actually contains; this is null when the text is
        // not a JSON object, and then each checked field takes its default.
        val json = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull()

        // A Gson exception or a null result falls back to the full defaults.
        val parsed = runCatching {
            KitsConfig.gson.fromJson<PerKitBlockPreviewConfig?>(text, object : TypeToken<PerKitBlockPreviewConfig>() {}.type)
        }.getOrNull() ?: def


        val fillersEnabledFixed =
            if (json != null && json.has("fillersEnabled")) parsed.fillersEnabled else def.fillersEnabled


        val parsedFillers = runCatching { parsed.fillers }.getOrNull()

        // A fillers key with a null or empty list also restores the default filler.
        val fillersFixed =
            if (json == null || !json.has("fillers")) {
                def.fillers.toMutableList()
            } else {
                if (parsedFillers != null && parsedFillers.isNotEmpty()) parsedFillers.toMutableList()
                else def.fillers.toMutableList() // אם Gson נתן null / ריק -> שחזור דיפולט
            }


        // A present key is kept as parsed, even when its value is null, since closeButton is
        // nullable.
        val closeFixed =
            if (json != null && json.has("closeButton")) parsed.closeButton else def.closeButton


        val contentFixed =
            if (json != null && json.has("contentSlots")) parsed.contentSlots else def.contentSlots

        val fixed = parsed.copy(
            fillersEnabled = fillersEnabledFixed,
            fillers = fillersFixed,
            closeButton = closeFixed,
            contentSlots = contentFixed
        )

        // The comparison is by value, so the file is rewritten only when a field was actually
        // replaced; a failed write is ignored and the repaired config is still returned.
        if (fixed != parsed) runCatching { file.writeText(KitsConfig.gson.toJson(fixed)) }

        return fixed
    }
}
