/*
 * Keeps an in-memory map from a (dimension string, block position) pair to a lowercased kit name
 * and mirrors it to config/shadowkits/data/blockdata.json as a JSON list of KitBlockLocation.
 * loadKitBlocks rebuilds the map from that file, while setKitBlock and unsetKitBlock change one
 * entry and rewrite the whole file. onBlockInteract reads the map through getKitAt, checks the
 * kit's permission, then opens the preview GUI or gives the kit according to the click action
 * configured for that kit. Entries on disk are visible only after loadKitBlocks has run.
 */
package org.rensalix.shadowkits.kits

import com.google.gson.reflect.TypeToken
import org.rensalix.shadowkits.config.KitsConfig
import org.rensalix.shadowkits.gui.BlockPrivewGUI
import org.rensalix.shadowkits.gui.BlockPrivewGUIConfig
import org.rensalix.shadowkits.utils.PermissionsSystem
import net.minecraft.class_1937
import net.minecraft.class_2338
import net.minecraft.class_3218
import net.minecraft.class_3222
import java.io.File
import java.nio.file.Paths
import java.text.SimpleDateFormat
import java.util.Date

object KitBlockManager {
    /**
     * Represents a kit block location.
     */
    data class KitBlockLocation(val x: Int, val y: Int, val z: Int, val dimension: String, val kitName: String)

    private val permissions = PermissionsSystem()

    private val dataFolder: File = Paths.get("config", "shadowkits", "data").toFile()
    private val kitBlocksFile = File(dataFolder, "blockdata.json")
    private val backupsDir: File = Paths.get("config", "shadowkits", "backups").toFile()
    /**
     * Each position in a dimension maps to at most one kit; setting it again replaces the previous
     * name.
     */
    private val kitBlocks = mutableMapOf<Pair<String, class_2338>, String>() // (dimension, position) -> kitName

    /**
     * Loads kit block data from disk.
     */
    fun loadKitBlocks() {
        /**
         * Clearing first means a reload drops entries no longer in the file, and a missing or
         * unreadable file leaves the map empty.
         */
        kitBlocks.clear()
        dataFolder.mkdirs()

        if (!kitBlocksFile.exists()) return

        val kitBlocksType = object : TypeToken<List<KitBlockLocation>>() {}.type
        /**
         * On a parse failure the error is logged and the file is copied into the backups folder as
         * blockdata_<yyyyMMdd_HHmmss>.json, replacing any backup from the same second. A null
         * result, as Gson gives for an empty file, also returns with no entries.
         */
        val kitBlocksList: List<KitBlockLocation> = runCatching {
            KitsConfig.gson.fromJson<List<KitBlockLocation>>(kitBlocksFile.readText(), kitBlocksType)
        }.onFailure {
            println("[ShadowKits] ❌ Could not read ${kitBlocksFile.path}: ${it.message}")
            kitBlocksFile.copyTo(File(backupsDir, "blockdata_${SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())}.json"), true)
        }.getOrNull() ?: return

        kitBlocksList.forEach { location ->
            val blockPos = class_2338(location.x, location.y, location.z)
            // Names are lowercased here as in setKitBlock, so mixed-case names in the file still
            // match lookups.
            kitBlocks[Pair(location.dimension, blockPos)] = location.kitName.lowercase()
        }
    }

    /**
     * Saves all kit blocks to disk.
     */
    private fun saveKitBlocks() {
        dataFolder.mkdirs()

        val kitBlocksList = kitBlocks.map { entry ->
            val (dimension, pos) = entry.key
            KitBlockLocation(
                pos.method_10263(),
                pos.method_10264(),
                pos.method_10260(),
                dimension,
                entry.value
            )
        }

        // writeText replaces the file with the full current list on every call.
        kitBlocksFile.writeText(KitsConfig.gson.toJson(kitBlocksList))
    }

    /**
     * Maps a block to a kit.
     */
    fun setKitBlock(pos: class_2338, kitName: String, world: class_1937) {
        // When field_9236 is true, nothing is stored, saved or templated.
        if (world.field_9236) return

        val dimension = (world as class_3218).method_27983().method_29177().toString()
        kitBlocks[Pair(dimension, pos)] = kitName.lowercase()
        saveKitBlocks()
        // The template is requested with the name as given, while the map stores it lowercased.
        BlockPrivewGUIConfig.ensureKitTemplate(kitName)
    }

    /**
     * Removes a kit mapping from a block.
     */
    fun unsetKitBlock(pos: class_2338, world: class_1937) {
        val dimension = (world as class_3218).method_27983().method_29177().toString()
        kitBlocks.remove(Pair(dimension, pos))
        saveKitBlocks()
    }

    /**
     * Returns the kit associated with a block.
     */
    fun getKitAt(pos: class_2338, world: class_1937): String? {
        val dimension = (world as class_3218).method_27983().method_29177().toString()
        return kitBlocks[Pair(dimension, pos)]
    }

    /**
     * Handles block interaction: opens the preview GUI or gives the kit,
     * depending on the configured click action.
     */
    fun onBlockInteract(player: class_3222, pos: class_2338, isRightClick: Boolean) {
        val world = player.method_37908()
        val kitName = getKitAt(pos, world) ?: return
        val kit = KitManager.getKit(kitName) ?: return

        // Permission gate
        kit.permission?.let { perm ->
            if (!permissions.hasPermission(player.method_5671(), perm, 0)) {
                player.method_7353(KitsConfig.getMessage("noPermission"), false)
                return
            }
        }

        // Determine what this click should do
        val cfg = BlockPrivewGUIConfig.getFor(kit.name)
        when (BlockPrivewGUIConfig.actionForClick(cfg, isRightClick)) {
            BlockPrivewGUIConfig.ClickAction.PREVIEW -> {
                BlockPrivewGUI.openOrUpdate(player, kit, cfg)
            }
            BlockPrivewGUIConfig.ClickAction.CLAIM -> {
                KitManager.giveKit(player, kit)
            }
            BlockPrivewGUIConfig.ClickAction.NONE -> {
            }
        }
    }
}
