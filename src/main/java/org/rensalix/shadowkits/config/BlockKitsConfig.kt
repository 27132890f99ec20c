package org.rensalix.shadowkits.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.io.File
import java.nio.file.Paths
import java.util.Locale

/**
 * Handles the "Preview Block Kits" configurations.
 *
 * LOCATION:
 *   - Per-kit JSON files:  config/shadowkits/blocks_configs/block_<kitname>.json
 *
 * This config controls the BLOCK PREVIEW GUI layout (title, size, fillers, buttons,
 * and which slots show the kit items).
 */
object BlockKitsConfig {

    private val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()

    // Directories
    private val rootDir: File = Paths.get("config", "shadowkits").toFile()
    private val blocksFolder: File = File(rootDir, "blocks_configs")

    // -----------------------------
    // Data schema
    // -----------------------------

    data class BlockPreviewConfig(
        // Title supports %kit% placeholder
        val title: String = "&6Block Kit Preview: %kit%",

        // Inventory size: 54 slots (6 rows)
        val size: Int = 54,

        // Filler items (decorative borders/backgrounds only)
        val fillersEnabled: Boolean = true,
        val fillItem: String = "minecraft:light_gray_stained_glass_pane",
        val fillerName: String = " ",
        val fillerCustomModelData: Int? = null,

        // Slots that should be filled with the filler item (decorative borders)
        val fillerSlots: List<Int> = listOf(
            0, 1, 2, 3, 4, 5, 6, 7, 8,              // Top row
            9, 17,                                    // Left and right of row 2
            18, 26,                                   // Left and right of row 3
            27, 35,                                   // Left and right of row 4
            36, 44, 45, 46, 47, 48, 50, 51, 52, 53   // Bottom row and sides
        ),

        // Slots where kit items should be displayed
        val previewSlots: List<Int> = listOf(
            10, 11, 12, 13, 14, 15, 16,   // Row 2 (7 slots)
            19, 20, 21, 22, 23, 24, 25,   // Row 3 (7 slots)
            28, 29, 30, 31, 32, 33, 34,   // Row 4 (7 slots)
            37, 38, 39, 40, 41, 42, 43    // Row 5 (7 slots)
        ),

        // Close button
        val closeButton: ButtonConfig = ButtonConfig(
            slot = 49,
            material = "minecraft:barrier",
            name = "&cClose"
        ),

        // Click behavior for kit items in preview
        // Options: "claim", "preview", "none"
        val leftClickAction: String? = "claim",      // Left click to claim
        val rightClickAction: String? = "preview",   // Right click to preview

        // Whether claiming is allowed
        val allowClaim: Boolean? = true
    )

    data class ButtonConfig(
        val slot: Int,
        val material: String,
        val name: String,
        val customModelData: Int? = null
    )

    // Click action enum for preview
    enum class ClickAction {
        PREVIEW,  // Open full block kit preview
        CLAIM,    // Claim the kit
        NONE      // Do nothing
    }

    // -----------------------------
    // Public API
    // -----------------------------

    fun load() {
        rootDir.mkdirs()
        blocksFolder.mkdirs()
    }

    fun getFor(kitName: String): BlockPreviewConfig {
        // Kit names that differ only in case share one file. getFor, ensureKitTemplate and saveFor
        // must build the same name to stay in step.
        val perKit = File(blocksFolder, "block_${kitName.lowercase()}.json")
        // There is no caching: the file is read again on every call, so edits apply on the next
        // lookup.
        return if (perKit.exists()) load(perKit, DEFAULT) else DEFAULT
    }

    fun ensureKitTemplate(kitName: String) {
        val f = File(blocksFolder, "block_${kitName.lowercase()}.json")
        // An existing file is never overwritten, so user edits survive repeated calls.
        if (!f.exists()) saveTemplate(f)
    }

    fun saveFor(kitName: String, cfg: BlockPreviewConfig) {
        val f = File(blocksFolder, "block_${kitName.lowercase()}.json")
        // Unlike ensureKitTemplate, this always replaces the file.
        write(f, cfg)
    }

    // -----------------------------
    // IO helpers
    // -----------------------------

    private inline fun <reified T> load(file: File, fallback: T): T {
        return try {
            // An empty file makes fromJson return null. That case and any read or parse failure
            // both yield the fallback instead of throwing.
            gson.fromJson<T>(file.readText(), object : TypeToken<T>() {}.type) ?: fallback
        } catch (e: Exception) {
            println("[ShadowKits] ❌ Could not read ${file.path}: ${e.message}")
            fallback
        }
    }

    private fun saveTemplate(file: File) {
        // The folder is created here too, so writing works even if load() was never called.
        file.parentFile.mkdirs()
        file.writeText(gson.toJson(DEFAULT))
    }

    private fun write(file: File, cfg: BlockPreviewConfig) {
        file.parentFile.mkdirs()
        file.writeText(gson.toJson(cfg))
    }

    /**
     * Returns the effective click action for a preview GUI click.
     * - If allowClaim=false, CLAIM resolves to NONE.
     */
    fun actionForClick(cfg: BlockPreviewConfig, isRightClick: Boolean): ClickAction {
        // Only an explicit false blocks claiming; a missing (null) allowClaim counts as allowed.
        val allow = (cfg.allowClaim != false)
        // A null action becomes "", which matches no option and so takes the fallback branch.
        // lowercase() makes "CLAIM" and "claim" equivalent.
        val raw = (if (isRightClick) cfg.rightClickAction else cfg.leftClickAction)
            ?.lowercase()
            .orEmpty()

        return when (raw) {
            "preview" -> ClickAction.PREVIEW
            "claim" -> if (allow) ClickAction.CLAIM else ClickAction.NONE
            "none" -> ClickAction.NONE
            // Fall back: right-click previews, left-click claims, but never if claims are disabled
            else -> if (isRightClick) ClickAction.PREVIEW else (if (allow) ClickAction.CLAIM else ClickAction.NONE)
        }
    }

    // -----------------------------
    // Defaults (file templates)
    // -----------------------------

    private val DEFAULT = BlockPreviewConfig()
}
