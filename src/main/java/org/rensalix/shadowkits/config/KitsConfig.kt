/*
 * Loads, migrates and saves the JSON configuration under config/shadowkits: one config.json with
 * database, message and economy settings, plus one file per kit in the kits folder. loadConfig
 * drives the flow: it makes sure the kits folder exists and notifies KitManager. It then reads
 * config.json, seeds an example kit when the folder is empty, and reads each kit file. It turns
 * legacy items/commands lists into the unified rewards list and writes everything back through
 * saveConfig. Kit writes go through saveKitJson, which skips unchanged files and copies the old
 * file into backups/kits before overwriting. The shared state is the config property and the kits
 * map; getMessage reads config, so loadConfig must run first.
 */
package org.rensalix.shadowkits.config

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import net.minecraft.class_5250
import org.rensalix.shadowkits.kits.KitManager
import org.rensalix.shadowkits.utils.CustomColorParser
import java.io.File
import java.nio.file.Paths
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Singleton holding the loaded configuration and every kit in memory. All file paths are relative
 * to the process working directory, under config/shadowkits.
 */
object KitsConfig {
    /**
     * Returns default when the file is missing, when Gson yields null (for example, an empty
     * file), or when reading or parsing throws. The error is printed and never propagated, so
     * callers must spot the default themselves, as loadConfig does by checking for an empty kit
     * name. The function is inline with a reified T so the TypeToken captures the full generic
     * type at each call site.
     */
    private inline fun <reified T> loadJson(file: File, default: T): T {
        return try {
            if (!file.exists()) return default
            gson.fromJson<T>(file.readText(), object : TypeToken<T>() {}.type) ?: default
        } catch (e: Exception) {
            println("[ShadowKits] ❌ Could not read ${file.path}: ${e.message}")
            default
        }
    }
    /**
     * Unlike loadJson, a missing file is created from default. Any read or parse failure is
     * printed and then rethrown, so a broken config.json stops loadConfig before the kit map is
     * cleared.
     */
    private inline fun <reified T> loadOrCreateJson(file: File, default: T): T {
        return try {
            if (!file.exists()) {
                file.parentFile.mkdirs()
                file.writeText(gson.toJson(default))
                default
            } else {
                // Config has defaults for every parameter, so Kotlin gives it a no-argument
                // constructor and Gson starts from those defaults for any key absent in the file.
                val loaded: T = gson.fromJson(file.readText(), object : TypeToken<T>() {}.type)
                // Rewriting fills in missing keys. For example, a config.json without an "economy"
                // object gains defaultProvider "auto" and defaultCurrency "dollars" on disk.
                file.writeText(gson.toJson(loaded)) // Save back to file with any normalized defaults
                loaded
            }
        } catch (e: Exception) {
            println("[ShadowKits] ❌ Could not read ${file.path}: ${e.message}")
            throw e
        }
    }
    /**
     * Overwrites unconditionally and keeps no backup, unlike saveKitJson.
     */
    private fun saveJson(file: File, data: Any) {
        file.parentFile.mkdirs()
        file.writeText(gson.toJson(data))
    }
    /**
     * Writes a kit only when its JSON text differs from what is on disk, backing up the previous
     * file first.
     */
    private fun saveKitJson(file: File, kit: KitConfig) {
        file.parentFile.mkdirs()
        val obj: JsonObject = gson.toJsonTree(kit).asJsonObject
        // A rewards list, even an empty one, makes the legacy arrays redundant, so they are
        // dropped from the output. Gson omits null fields by default, so a kit whose rewards is
        // null keeps its items and commands in the file.
        if (obj.has("rewards")) {
            obj.remove("items")
            obj.remove("commands")
        }
        val newJson = gson.toJson(obj)
        // An existing file that cannot be read gives null here, which counts as changed.
        val oldJson = runCatching { if (file.exists()) file.readText() else null }.getOrNull()
        // Normalising trim and line endings means a file that differs only by CRLF endings or
        // surrounding whitespace is left untouched and not backed up.
        fun norm(s: String) = s.trim().replace("\r\n", "\n")
        val changed = oldJson?.let { norm(it) != norm(newJson) } ?: true
        // The backup must happen before writeText, or the old content would be lost.
        if (changed && file.exists()) backupKitFile(file)
        if (changed) file.writeText(newJson)
    }
    val gson: Gson = GsonBuilder()
        .setPrettyPrinting()
        .disableHtmlEscaping()
        .create()

    private val configFile = Paths.get("config", "shadowkits", "config.json").toFile()
    val kitsFolder = Paths.get("config", "shadowkits", "kits").toFile()

    /**
     * Read by getMessage and saveConfig; touching it before loadConfig assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var config: Config

    /**
     * Keyed by the lowercase kit name, which is also the file name saveConfig writes to.
     */
    val kits = mutableMapOf<String, KitConfig>()

    private val backupsKitsDir = Paths.get("config", "shadowkits", "backups", "kits").toFile()
    /**
     * The return inside runCatching exits this function, because runCatching is inline. Every
     * failure is swallowed, including copyTo refusing an existing destination when two backups
     * share a millisecond. For example, starter.json is copied to
     * backups/kits/starter_<yyyyMMdd_HHmmss_SSS>.json.
     */
    private fun backupKitFile(original: File) {
        runCatching {
            if (!original.exists() || original.isDirectory) return
            backupsKitsDir.mkdirs()
            val ts = SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(Date())
            val dest = File(backupsKitsDir, "${original.nameWithoutExtension}_$ts.json")
            original.copyTo(dest)
        }
    }

    /**
     * Converts a kit from the separate items/commands lists to the unified rewards list. It
     * returns a copy and never mutates its input.
     */
    fun migrateLegacy(kit: KitConfig): KitConfig {
        val legacyItems = kit.items
        val legacyCommands = kit.commands
        // A non-null rewards list, even an empty one, wins; only the legacy lists are cleared.
        if (kit.rewards != null) return kit.copy(items = emptyList(), commands = emptyList())
        val rewards = mutableListOf<Reward>()
        // Items are converted before commands, keeping each list's order. ItemConfig's damage and
        // cooldownLore have no Reward counterpart and are not carried over.
        for (it in legacyItems.orEmpty()) {
            rewards.add(
                Reward(
                    type = "item",
                    material = it.material,
                    amount = it.amount,
                    displayname = it.displayname,
                    lore = it.lore,
                    enchants = it.enchants,
                    attributes = it.attributes,
                    enchantEffect = it.enchantEffect,
                    unbreakable = it.unbreakable,
                    customModelData = it.customModelData,
                    book = it.book
                )
            )
        }
        // Missing display names and lore fall back to "&eCommand" and an empty list, matching
        // CommandDisplayItem's own defaults.
        for (cmd in legacyCommands.orEmpty()) {
            rewards.add(
                Reward(
                    type = "command",
                    command = cmd.command,
                    displayItem = CommandDisplayItem(
                        material = cmd.displayItem.material,
                        amount = cmd.displayItem.amount,
                        displayname = cmd.displayItem.displayname ?: "&eCommand",
                        lore = cmd.displayItem.lore ?: emptyList(),
                        enchantEffect = cmd.displayItem.enchantEffect,
                        customModelData = cmd.displayItem.customModelData
                    )
                )
            )
        }
        // A kit with neither legacy list still gets an empty rewards list, so it counts as
        // migrated on every later load.
        return kit.copy(rewards = rewards, items = emptyList(), commands = emptyList())
    }

    /**
     * Full reload: rebuilds config and the kit map from disk, then saves both back so migrations,
     * renames and new default keys persist.
     */
    fun loadConfig() {
        if (!kitsFolder.exists()) {
            kitsFolder.mkdirs()
        }

        KitManager.updateCooldownsAfterReload()

        // A failure here propagates out before kits.clear(), leaving the previous kit map in
        // place.
        config = loadOrCreateJson(configFile, Config())

        kits.clear()
        // Any file at all, even one that is not JSON, suppresses the example kit. A null listing
        // (an unreadable folder) counts as empty.
        if (kitsFolder.listFiles().isNullOrEmpty()) {
            createExampleKits()
        }
        // The extension check is case-sensitive, so a file named KIT.JSON is skipped.
        kitsFolder.listFiles { it -> it.extension == "json" }?.forEach { file ->
            val loaded: KitConfig = loadJson(
                file,
                KitConfig(
                    name = "",
                    onJoin = false,
                    firstTimeJoin = false,
                    cooldown = "0s",
                    claims = false,
                    maxClaims = 0,
                    permission = null,
                    economyProvider = null,
                    currency = null,
                    costMoney = false,
                    cost = 0,
                    claimSound = null,
                    cooldownSound = null,
                    page = 1,
                    slotOnPage = -1,
                    displayItem = ItemConfig(material = "minecraft:paper"),
                    rewards = null,
                    items = emptyList(),
                    commands = emptyList()
                )
            )
            // An empty name is what loadJson's fallback carries, so unreadable or nameless files
            // are skipped rather than stored under "".
            if (loaded.name.isEmpty()) return@forEach
            val migrated = migrateLegacy(loaded)
            // Two files whose names differ only by case map to the same key, and the one listed
            // later replaces the earlier entry.
            kits[migrated.name.lowercase()] = migrated
            val kitFile = File(kitsFolder, "${migrated.name.lowercase()}.json")
            // Renames the file to match the key; for example, Kits/Starter.json holding name
            // "Starter" becomes starter.json, the path saveConfig writes to.
            if (file != kitFile) file.renameTo(kitFile)
        }
        // Writing back persists defaults filled by Gson and the migrated rewards form, through
        // saveKitJson's change check.
        saveConfig()
    }

    /**
     * Writes starter.json and registers it. The loading loop in loadConfig then reads the same
     * file back and replaces this map entry with the loaded copy.
     */
    private fun createExampleKits() {
        // Example 1: Starter Kit with mixed rewards (item, command with display, packs, and command packs/random)
        val starterDisplay = ItemConfig(
            material = "minecraft:diamond_sword",
            displayname = "&bKit Starter",
            lore = listOf("&7A powerful kit to begin your journey!", "&aIncludes enchanted tools and a food!"),
            cooldownLore = true,
            enchantEffect = true
        )
        // One reward of each of the six type strings listed on Reward, so the file shows every
        // shape in use. Commands use the %player% placeholder.
        val starterRewards = listOf(
            // 1) Click item: Iron Pickaxe
            Reward(
                type = "item",
                material = "minecraft:iron_pickaxe",
                amount = 1,
                displayname = "&bIron Pickaxe",
                lore = listOf("&7Handy starter tool"),
                enchants = listOf(EnchantmentConfig("minecraft:unbreaking", 2)),
                enchantEffect = true
            ),
            // 2) Click command: give food
            Reward(
                type = "command",
                command = "give %player% minecraft:cooked_beef 16",
                displayItem = CommandDisplayItem(
                    material = "minecraft:cooked_beef",
                    amount = 16,
                    displayname = "&6Food Voucher",
                    lore = listOf("&7Runs a give-food command")
                )
            ),
            // 3) Item pack: various small items
            Reward(
                type = "item_pack",
                displayname = "&aStarter Supplies",
                lore = listOf("&7A small pack of basics"),
                pack = listOf(
                    PrizePackEntry(material = "minecraft:oak_log", amount = 32, displayname = "&eOak Logs"),
                    PrizePackEntry(material = "minecraft:torch", amount = 16, displayname = "&eTorches")
                )
            ),
            // 4) Command pack: run multiple commands on click using a paper placeholder
            Reward(
                type = "command_pack",
                displayItem = CommandDisplayItem(
                    material = "minecraft:paper",
                    amount = 1,
                    displayname = "&dCommand Pack",
                    lore = listOf("&7Executes multiple commands")
                ),
                pack = listOf(
                    PrizePackEntry(command = "effect give %player% minecraft:regeneration 5 1 true"),
                    PrizePackEntry(command = "say ShadowKits: Command pack reward for %player%")
                )
            ),
            // 5) Item random: choose one item by weight
            Reward(
                type = "item_random",
                displayname = "&eRandom Item",
                lore = listOf("&7One random item from the list"),
                randomList = listOf(
                    WeightedRewardEntry(weight = 1.0, material = "minecraft:diamond", amount = 1, displayname = "&bDiamond"),
                    WeightedRewardEntry(weight = 3.0, material = "minecraft:gold_ingot", amount = 3, displayname = "&6Gold Ingots"),
                    WeightedRewardEntry(weight = 6.0, material = "minecraft:iron_ingot", amount = 5, displayname = "&fIron Ingots")
                )
            ),
            // 6) Command random: choose one command by weight
            Reward(
                type = "command_random",
                displayItem = CommandDisplayItem(
                    material = "minecraft:tripwire_hook",
                    amount = 1,
                    displayname = "&eRandom Command",
                    lore = listOf("&7Executes one random command")
                ),
                randomList = listOf(
                    WeightedRewardEntry(weight = 1.0, command = "effect give %player% minecraft:strength 60 1 true"),
                    WeightedRewardEntry(weight = 2.0, command = "effect give %player% minecraft:speed 60 1 true"),
                    WeightedRewardEntry(weight = 3.0, command = "say ShadowKits: Good luck, %player%!")
                )
            )
        )

        // The rewards list is set and the legacy lists stay empty, so migrateLegacy leaves this
        // kit as it is.
        val starterKit = KitConfig(
            name = "Starter",
            onJoin = false,
            firstTimeJoin = false,
            cooldown = "1h",
            claims = true,
            maxClaims = 5,
            permission = "kit.starter",
            economyProvider = "auto",
            currency = "money",
            costMoney = false,
            cost = 100,
            claimSound = "minecraft:entity.player.levelup",
            cooldownSound = "minecraft:entity.villager.no",
            page = -1,
            slotOnPage = -1,
            displayItem = starterDisplay,
            rewards = starterRewards
        )

        // No file exists yet, so saveKitJson writes it without making a backup.
        val starterFile = File(kitsFolder, "starter.json")
        saveKitJson(starterFile, starterKit)
        kits[starterKit.name.lowercase()] = starterKit
    }

    /**
     * Every kit is written to "<map key>.json"; since keys are lowercase, file names are lowercase
     * too.
     */
    fun saveConfig() {
        saveJson(configFile, config)
        kits.forEach { (name, kitConfig) ->
            saveKitJson(File(kitsFolder, "$name.json"), kitConfig)
        }
    }

    /**
     * Looks up a message template by key, substitutes placeholders in the order given, then hands
     * the text to CustomColorParser. An unknown key yields an empty template rather than an error.
     * For example, ("kitClaimed", "kit" to "Starter") becomes "&aYou have claimed the kit:
     * &6Starter" before formatting.
     */
    fun getMessage(key: String, vararg args: Pair<String, String>): class_5250 {
        var message = when (key) {
            "kitCreated" -> config.messages.kitCreated
            "kitAlreadyExists" -> config.messages.kitAlreadyExists
            "kitRemoved" -> config.messages.kitRemoved
            "kitGiven" -> config.messages.kitGiven
            "kitNotFound" -> config.messages.kitNotFound
            "playerNotFound" -> config.messages.playerNotFound
            "cooldownReadyText" -> config.messages.cooldownReadyText
            "cooldownLoreFormat" -> config.messages.cooldownLoreFormat
            "kitClaimed" -> config.messages.kitClaimed
            "noPermission" -> config.messages.noPermission
            "inCooldown" -> config.messages.inCooldown
            "notEnoughMoney" -> config.messages.notEnoughMoney
            "economyNotAvailable" -> config.messages.economyNotAvailable
            "kitsReloaded" -> config.messages.kitsReloaded
            "kitPurchased" -> config.messages.kitPurchased
            "inventoryFull" -> config.messages.inventoryFull
            "kitMaxClaimsReached" -> config.messages.kitMaxClaimsReached
            "kitCooldownReset" -> config.messages.kitCooldownReset
            "kitCooldownResetSelf" -> config.messages.kitCooldownResetSelf
            "kitBlockSet" -> config.messages.kitBlockSet
            "kitBlockUnset" -> config.messages.kitBlockUnset
            "kitBlockLookAtBlock" -> config.messages.kitBlockLookAtBlock
            else -> ""
        }

        // Apply replacements
        for ((placeholder, replacement) in args) {
            // Matching is case-sensitive and wrapped in percent signs, so "kit" replaces %kit% but
            // not %KIT%. A later pair can also replace text inserted by an earlier one.
            message = message.replace("%$placeholder%", replacement, ignoreCase = false)
        }

        // Process all chat formatting tokens including custom colors
        return CustomColorParser.processAllFormats(message)
    }

    /**
     * Root of config.json. Every field has a default, so a missing or partial file is completed on
     * load.
     */
    data class Config(
        val database: DatabaseConfig = DatabaseConfig(),
        val messages: Messages = Messages(),
        val economy: EconomyConfig = EconomyConfig()
    )

    data class EconomyConfig(
        val defaultProvider: String = "auto",
        val defaultCurrency: String = "dollars"
    )

    /**
     * The database connection settings; the mysql block sits alongside type and is written
     * whatever type is chosen.
     */
    data class DatabaseConfig(
        val enabled: Boolean = false,
        val type: String = "sqlite",
        val mysql: MysqlConfig = MysqlConfig()
    )

    data class MysqlConfig(
        val host: String = "127.0.0.1",
        val port: Int = 3306,
        val database: String = "shadowkits",
        val username: String = "root",
        val password: String = "password"
    )

    /**
     * Templates use &-codes and %name% placeholders filled by getMessage. kitBlockSet and
     * kitBlockUnset expect %x%, %y% and %z%, and kitMaxClaimsReached expects %max%.
     */
    data class Messages(
        val kitClaimed: String = "&aYou have claimed the kit: &6%kit%",
        val noPermission: String = "&cYou do not have permission to use this kit!",
        val inCooldown: String = "&cYou must wait before claiming this kit again!",
        val kitNotFound: String = "&cKit &6%kit% &cdoes not exist!",
        val kitCreated: String = "&aKit &6%kit% &ahas been created!",
        val kitAlreadyExists: String = "&cKit &6%kit% &calready exists!",
        val kitGiven: String = "&aKit &6%kit% &awas given to &6%player%!",
        val kitRemoved: String = "&cKit &6%kit% &chas been removed!",
        val playerNotFound: String = "&cPlayer not found!",
        val kitsReloaded: String = "&aKits configuration reloaded successfully!",
        val notEnoughMoney: String = "&cYou do not have enough money to claim this kit! Cost: &6%cost%",
        val kitPurchased: String = "&aYou have purchased the kit for &6%cost%!",
        val economyNotAvailable: String = "&cThe economy system is not available!",
        val kitMaxClaimsReached: String = "&cYou have reached the maximum number of claims (&6%max%&c) for the kit: &6%kit%!",
        val kitCooldownReset: String = "&aCooldown for kit &6%kit% &ahas been reset for player &6%player%&a!",
        val kitCooldownResetSelf: String = "&aYour cooldown for kit &6%kit% &ahas been reset!",
        val inventoryFull: String = "&cYour inventory is full! Make some space before claiming this kit.",
        val kitBlockSet: String = "&aYou've set the block (&7%x% %y% %z%&a) for kit &6%kit%&a.",
        val kitBlockUnset: String = "&aYou've unlinked the kit from the block (&7%x% %y% %z%&a).",
        val kitBlockLookAtBlock: String = "&cLook at a block within 6 blocks to use this command!",
        val cooldownLoreFormat: String = "&7Cooldown: &e%time%",
        val cooldownReadyText: String = "&aReady"
    )

    /**
     * Every parameter has a default, so Gson starts from these values for absent keys. A null
     * rewards marks a legacy kit for migrateLegacy, and an empty name makes loadConfig skip the
     * file.
     */
    data class KitConfig(
        val name: String = "",
        val onJoin: Boolean = false,
        val firstTimeJoin: Boolean = false,
        val cooldown: String = "0s",
        val claims: Boolean = false,
        val maxClaims: Int = 0,
        val permission: String? = null,
        val economyProvider: String? = null,
        val currency: String? = null,
        val costMoney: Boolean = false,
        val cost: Int = 0,
        val claimSound: String? = null,
        val cooldownSound: String? = null,
        val page: Int = 1,
        val slotOnPage: Int = 1,
        val displayItem: ItemConfig = ItemConfig(material = "minecraft:paper"),
        val rewards: List<Reward>? = null,
        val items: List<ItemConfig> = emptyList(),
        val commands: List<CommandItemConfig> = emptyList()
    )

    /**
     * Legacy command entry, read only so migrateLegacy can turn it into a "command" reward.
     */
    data class CommandItemConfig(
        val command: String,
        val displayItem: ItemConfig
    )

    /**
     * Serves both as a kit's displayItem and as a legacy item entry.
     */
    data class ItemConfig(
        val material: String = "minecraft:paper",
        val amount: Int = 1,
        val customModelData: Int? = null,
        val enchants: List<EnchantmentConfig>? = null,
        val displayname: String? = null,
        val lore: List<String>? = null,
        val cooldownLore: Boolean = false,
        val enchantEffect: Boolean = false,
        val unbreakable: Boolean = false,
        val damage: Int? = null,
        val attributes: List<AttributeConfig>? = null,
        val book: BookConfig? = null
    )

    data class BookConfig(
        val title: String? = null,
        val author: String? = null,
        val generation: Int = 0,
        val pages: List<PageConfig> = emptyList()
    )

    data class PageConfig(
        val page: List<String> = emptyList()
    )

    data class EnchantmentConfig(
        val name: String,
        val level: Int
    )

    data class AttributeConfig(
        val name: String,
        val amount: Double,
        val operation: String,
        val slot: String
    )

    // Unified Reward model (replaces 'items'/'commands' arrays when present)
    data class Reward(
        val type: String, // item, command, item_pack, command_pack, item_random, command_random
        // item-like default props
        val material: String? = null,
        val amount: Int? = null,
        val displayname: String? = null,
        val lore: List<String>? = null,
        val enchants: List<EnchantmentConfig>? = null,
        val attributes: List<AttributeConfig>? = null,
        val enchantEffect: Boolean? = null,
        val unbreakable: Boolean? = null,
        val hideTooltip: Boolean? = null,
        val customModelData: Int? = null,
        val book: BookConfig? = null,
        // command
        val command: String? = null,
        val displayItem: CommandDisplayItem? = null,
        // packs
        val pack: List<PrizePackEntry>? = null,
        // random list
        val randomList: List<WeightedRewardEntry>? = null
    )

    /**
     * Non-null display defaults, so a command reward always has something to show when this object
     * is present.
     */
    data class CommandDisplayItem(
        val material: String = "minecraft:paper",
        val amount: Int = 1,
        val displayname: String = "&eCommand",
        val lore: List<String> = emptyList(),
        val enchantEffect: Boolean = false,
        val hideTooltip: Boolean? = null,
        val customModelData: Int? = null
    )

    /**
     * Entry of a pack reward; the example kit fills either the item fields or command, never both.
     */
    data class PrizePackEntry(
        val material: String? = null,
        val amount: Int? = 1,
        val displayname: String? = null,
        val lore: List<String>? = null,
        val enchants: List<EnchantmentConfig>? = null,
        val attributes: List<AttributeConfig>? = null,
        val unbreakable: Boolean? = null,
        val hideTooltip: Boolean? = null,
        val customModelData: Int? = null,
        val command: String? = null
    )

    /**
     * Entry of a random reward, carrying a weight that defaults to 1.0 alongside the same
     * item-or-command fields as PrizePackEntry.
     */
    data class WeightedRewardEntry(
        val weight: Double = 1.0,
        val material: String? = null,
        val amount: Int? = 1,
        val displayname: String? = null,
        val lore: List<String>? = null,
        val enchants: List<EnchantmentConfig>? = null,
        val attributes: List<AttributeConfig>? = null,
        val unbreakable: Boolean? = null,
        val hideTooltip: Boolean? = null,
        val customModelData: Int? = null,
        val command: String? = null
    )
}
