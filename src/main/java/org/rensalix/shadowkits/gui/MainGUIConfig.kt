/*
 * Loads the main kit menu layout from a JSON file and keeps it in an in-memory cache. current()
 * returns the cached layout if there is one; otherwise it reads the new-location file. If that
 * file is absent, it builds a layout from the older menu.json (or from baked-in values), writes it
 * to the new location and moves the old file into a timestamped backup folder. reload() clears the
 * cache and then goes through current() again. One Gson instance serves both reading and writing.
 */
package org.rensalix.shadowkits.gui

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

object MainGUIConfig {

    /**
     * Pretty printing keeps the written file readable by hand. With HTML escaping off, characters
     * such as & in colour-coded text like "&6Select a Kit" are written as-is rather than as
     * unicode escapes.
     */
    private val gson: Gson = GsonBuilder()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .create()

    private val newConfigPath: Path = Paths.get("config", "shadowkits", "gui", "main_menu.json")

    private val oldMenuPath: Path = Paths.get("config", "shadowkits", "menu.json")

    private val backupsDir: Path = Paths.get("config", "shadowkits", "backups")

    /**
     * Volatile so a layout stored by one thread is seen by the others; null means not loaded yet
     * or cleared by reload().
     */
    @Volatile
    private var cached: PagedWithContent? = null

    fun current(): PagedWithContent {
        cached?.let { return it }
        // If the new file exists but cannot be parsed, safeLoad gives null and the layout is
        // rebuilt from the old file or the defaults. That result is cached but not written back,
        // so the unreadable file stays on disk.
        return if (Files.exists(newConfigPath)) {
            (safeLoad(newConfigPath) ?: defaultFromOldInMemory()).also { cached = it }
        } else {
            // Auto-migrate in-memory, write new file, and backup old menu.json
            val migrated = defaultFromOldInMemory()
            // The old values have already been read by defaultFromOldInMemory before this write,
            // so the old file is only moved away once its contents are captured in the new file.
            write(newConfigPath, migrated)
            if (Files.exists(oldMenuPath)) backupOld(oldMenuPath)
            cached = migrated
            migrated
        }
    }

    /**
     * Clearing the cache first makes current() read from disk again instead of returning the
     * previous layout.
     */
    fun reload(): PagedWithContent {
        cached = null
        return current()
    }

    /**
     * Build a PagedWithContent from the old menu.json structure.
     */
    private fun defaultFromOldInMemory(): PagedWithContent {
        // This is null both when the old file is missing and when it cannot be parsed; either case
        // leads to the baked-in layout below.
        val old = safeLoadOld(oldMenuPath)
        return if (old != null) {
            // Old integer slots become strings, so 17 becomes "17". hideTooltip is set to true
            // whatever the old file says.
            val filler = Filler(
                name = old.fillerName,
                icon = old.fillItem,
                slots = old.fillerSlots.map { it.toString() },
                modelData = old.fillerCustomModelData,
                hideTooltip = true
            )
            val nextB = Button(
                slot = old.nextPageButton.slot,
                icon = old.nextPageButton.material,
                name = old.nextPageButton.name,
                modelData = old.nextPageButton.customModelData
            )
            val prevB = Button(
                slot = old.prevPageButton.slot,
                icon = old.prevPageButton.material,
                name = old.prevPageButton.name,
                modelData = old.prevPageButton.customModelData
            )
            val closeB = Button(
                slot = old.closeButton.slot,
                icon = old.closeButton.material,
                name = old.closeButton.name,
                modelData = old.closeButton.customModelData
            )
            // The old format yields exactly one filler, and its pages value is not carried over.
            PagedWithContent(
                title = old.title,
                size = old.size,
                fillersEnabled = old.fillersEnabled,
                fillers = mutableListOf(filler),
                nextPageButton = nextB,
                prevPageButton = prevB,
                closeButton = closeB
            )
        } else {
            // Fallback to a baked-in default that matches old menu.json visual defaults
            PagedWithContent(
                title = "&6Select a Kit",
                size = 54,
                fillersEnabled = true,
                fillers = mutableListOf(
                    Filler(
                        name = " ",
                        icon = "minecraft:black_stained_glass_pane",
                        slots = listOf(
                            "0","1","2","3","4","5","6","7","8","9","17","18","26","27","35","36","44","45","46","47","48","50","51","52","53"
                        )
                    )
                ),
                nextPageButton = Button(53, "minecraft:arrow", "&aNext Page"),
                prevPageButton = Button(45, "minecraft:arrow", "&aPrevious Page"),
                closeButton = Button(49, "minecraft:barrier", "&cClose")
            )
        }
    }

    /**
     * Any read or parse error is printed to standard output and turned into null, so current() can
     * fall back to the migrated layout.
     */
    private fun safeLoad(path: Path): PagedWithContent? {
        return try {
            val txt = Files.readString(path)
            val type: Type = object : TypeToken<PagedWithContent>() {}.type
            gson.fromJson(txt, type)
        } catch (e: Exception) {
            println("[ShadowKits] ❌ Could not read $path: ${e.message}")
            null
        }
    }

    private fun safeLoadOld(path: Path): OldMenuConfig? {
        return try {
            // This return leaves the whole function with null, without reading anything.
            if (!Files.exists(path)) return null
            val txt = Files.readString(path)
            val type: Type = object : TypeToken<OldMenuConfig>() {}.type
            gson.fromJson(txt, type)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Parent directories are created first. Exceptions here are not caught and reach the caller of
     * current().
     */
    private fun write(path: Path, cfg: PagedWithContent) {
        Files.createDirectories(path.parent)
        Files.writeString(path, gson.toJson(cfg))
    }

    private fun backupOld(oldPath: Path) {
        try {
            Files.createDirectories(backupsDir)
            // Each migration gets its own folder, named by year, month, day, hour, minute and
            // second.
            val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"))
            val dest = backupsDir.resolve(stamp).also { Files.createDirectories(it) }
            val target = dest.resolve(oldPath.fileName.toString())
            // The atomic move is tried first; if it fails, the file is copied and the original
            // deleted. Failures in that fallback are swallowed, so the old file may remain in
            // place.
            runCatching { Files.move(oldPath, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE) }
                .onFailure {
                    runCatching {
                        Files.copy(oldPath, target, StandardCopyOption.REPLACE_EXISTING)
                        Files.deleteIfExists(oldPath)
                    }
                }
        } catch (_: Exception) {
            /* best-effort backup */
        }
    }

    /**
     * Mirrors one button entry of the old menu.json and is read only during migration.
     */
    private data class OldButtonConfig(
        val slot: Int,
        val material: String,
        val name: String,
        val customModelData: Int? = null
    )

    /**
     * These defaults match the baked-in layout in defaultFromOldInMemory. pages is parsed but
     * never used.
     */
    private data class OldMenuConfig(
        val title: String = "&6Select a Kit",
        val size: Int = 54,
        val pages: Int = 3,
        val fillItem: String = "minecraft:black_stained_glass_pane",
        val fillerName: String = " ",
        val fillerCustomModelData: Int? = null,
        val fillersEnabled: Boolean = true,
        val fillerSlots: List<Int> = listOf(
            0, 1, 2, 3, 4, 5, 6, 7, 8,
            9, 17,
            18, 26,
            27, 35,
            36, 44,
            45, 46, 47, 48, 50, 51, 52, 53
        ),
        val nextPageButton: OldButtonConfig = OldButtonConfig(53, "minecraft:arrow", "&aNext Page"),
        val prevPageButton: OldButtonConfig = OldButtonConfig(45, "minecraft:arrow", "&aPrevious Page"),
        val closeButton: OldButtonConfig = OldButtonConfig(49, "minecraft:barrier", "&cClose")
    )
}
