/*
 * Hands out configured kits to players and keeps each player's per-kit cooldown expiry, claim
 * count and first-join flag in memory. Those maps are filled when the object is first used and
 * written back after changes, to a database adapter when KitsDatabaseManager reports one is in use
 * and to one JSON file per player otherwise. A claim goes through canClaimKit, a slot check, cost
 * charging and recording of the claim, and only then builds the reward stacks or runs the reward
 * commands. First-join kits are given before on-join kits, and their returned keys are passed as
 * the skip set so no kit is given twice on the same join.
 */
package org.rensalix.shadowkits.kits

import com.mojang.brigadier.StringReader
import com.mojang.brigadier.exceptions.CommandSyntaxException
import java.io.File
import java.math.BigDecimal
import java.nio.file.Paths
import java.time.Instant
import java.util.UUID
import kotlin.random.Random
import net.minecraft.class_1322
import net.minecraft.class_1799
import net.minecraft.class_2287
import net.minecraft.class_2561
import net.minecraft.class_2583
import net.minecraft.class_2960
import net.minecraft.class_3222
import net.minecraft.class_5321
import net.minecraft.class_7157
import net.minecraft.class_7701
import net.minecraft.class_7923
import net.minecraft.class_7924
import net.minecraft.class_9262
import net.minecraft.class_9274
import net.minecraft.class_9280
import net.minecraft.class_9285
import net.minecraft.class_9290
import net.minecraft.class_9300
import net.minecraft.class_9301
import net.minecraft.class_9302
import net.minecraft.class_9304
import net.minecraft.class_9334
import net.minecraft.server.MinecraftServer
import org.rensalix.shadowkits.config.KitsConfig
import org.rensalix.shadowkits.database.KitsDatabaseAdapter
import org.rensalix.shadowkits.database.KitsDatabaseManager
import org.rensalix.shadowkits.economy.EconomyRouter
import org.rensalix.shadowkits.utils.CustomColorParser
import org.rensalix.shadowkits.utils.PermissionsSystem
import org.rensalix.shadowkits.utils.SoundHelper

object KitManager {
    /**
     * Resolved against the process working directory; in file mode each player is stored here as
     * "<uuid>.json".
     */
    private val dataFolder = Paths.get("config", "shadowkits", "data", "player_data").toFile()
    /**
     * Keyed by player, then by lowercased kit name; the value is the epoch second at which the
     * cooldown ends, not the time of the last claim.
     */
    private val playerCooldowns: MutableMap<UUID, MutableMap<String, Long>> = mutableMapOf()
    /**
     * Number of times each player has claimed each kit, keyed by lowercased kit name; only kits
     * with claims enabled are counted.
     */
    private val playerClaims: MutableMap<UUID, MutableMap<String, Int>> = mutableMapOf()
    private val firstJoinDonePlayers: MutableSet<UUID> = mutableSetOf()
    private val permissionsSystem = PermissionsSystem()
    /**
     * Re-read on every access and may be null, which is why each use goes through a safe call.
     */
    private val db get() = KitsDatabaseManager.getAdapter()

    /**
     * Shape of a player's JSON file; the defaults let Gson read files that lack a field.
     */
    data class PlayerData(
        val cooldowns: MutableMap<String, Long> = mutableMapOf(),
        val claims: MutableMap<String, Int> = mutableMapOf(),
        val firstJoinDone: Boolean = false
    )

    /**
     * Runs on first access to KitManager, so the maps are filled before any claim is checked.
     */
    init {
        loadAllPlayerData()
    }

    /**
     * Merges stored data into the maps without clearing them first. A second call overwrites
     * matching keys but keeps entries that no longer exist in storage.
     */
    fun loadAllPlayerData() {
        if (KitsDatabaseManager.isUsingDatabase()) {
            // Each row is a player, a kit key and a cooldown expiry; rows for the same player
            // share one inner map.
            db?.allCooldownRows()?.forEach { (u, kit, exp) ->
                val m = playerCooldowns.getOrPut(u) { mutableMapOf() }
                m[kit] = exp
            }
            db?.allClaimRows()?.forEach { (u, kit, c) ->
                val m = playerClaims.getOrPut(u) { mutableMapOf() }
                m[kit] = c
            }
            // Only true rows add a player to the set; false rows are ignored.
            db?.allFirstJoinRows()?.forEach { (u, done) ->
                if (done) firstJoinDonePlayers.add(u)
            }
        } else {
            dataFolder.mkdirs()
            dataFolder.listFiles { file -> file.extension == "json" }?.forEach { file ->
                val uuid = runCatching { UUID.fromString(file.nameWithoutExtension) }.getOrNull() ?: return@forEach
                val data = runCatching { KitsConfig.gson.fromJson(file.readText(), PlayerData::class.java) }
                    .onFailure { println("[ShadowKits] ❌ Could not read ${file.path}: ${it.message}") }.getOrNull() ?: return@forEach
                playerCooldowns[uuid] = data.cooldowns.toMutableMap()
                playerClaims[uuid] = data.claims.toMutableMap()
                if (data.firstJoinDone) firstJoinDonePlayers.add(uuid)
            }
        }
    }

    /**
     * In database mode every cached cooldown and claim row of the player is written again, not
     * just the one that changed. In file mode the whole file is overwritten with the current
     * state.
     */
    private fun savePlayerData(player: UUID) {
        if (KitsDatabaseManager.isUsingDatabase()) {
            playerCooldowns[player]?.forEach { (kit, exp) -> db?.saveCooldown(player, kit, exp) }
            playerClaims[player]?.forEach { (kit, c) -> db?.saveClaims(player, kit, c) }
            // Writes the flag in both directions, so a player absent from the set is stored as not
            // done.
            db?.setFirstJoinDone(player, firstJoinDonePlayers.contains(player))
        } else {
            val file = File(dataFolder, "$player.json")
            val data = PlayerData(
                cooldowns = playerCooldowns[player] ?: mutableMapOf(),
                claims = playerClaims[player] ?: mutableMapOf(),
                firstJoinDone = firstJoinDonePlayers.contains(player)
            )
            file.parentFile.mkdirs()
            file.writeText(KitsConfig.gson.toJson(data))
        }
    }

    /**
     * Prefers the kit's own rewards list, then the rewards from KitsConfig.migrateLegacy, then an
     * empty list.
     */
    fun effectiveRewards(kit: KitsConfig.KitConfig): List<KitsConfig.Reward> =
        kit.rewards ?: KitsConfig.migrateLegacy(kit).rewards ?: emptyList()

    /**
     * Gives the rewards with no permission, cooldown, claim or cost check and records nothing. It
     * returns false only when the slot check fails.
     */
    fun givePlayerKit(target: class_3222, kit: KitsConfig.KitConfig): Boolean {
        val rewards = effectiveRewards(kit)
        val needSlots = requiredSlotsTotal(rewards)
        // Counts the entries of method_31548().field_7547 for which method_7960() is true, and
        // compares that count with the slots the rewards need.
        val freeSlots = target.method_31548().field_7547.count { it.method_7960() }
        if (freeSlots < needSlots) return false
        rewards.forEach { r -> giveReward(target, r) }
        return true
    }

    fun getKit(name: String): KitsConfig.KitConfig? {
        // The name is lowercased before lookup, so callers may pass any letter case.
        return KitsConfig.kits[name.lowercase()]
    }

    /**
     * Checks only the in-memory cache. Each denial passes its own KitsConfig message to
     * method_7353 before returning false.
     */
    private fun canClaimKit(player: class_3222, kit: KitsConfig.KitConfig): Boolean {
        val uuid = player.method_5667()
        kit.permission?.let { perm ->
            if (!permissionsSystem.hasPermission(player.method_5671(), perm, 4)) {
                player.method_7353(KitsConfig.getMessage("noPermission"), false)
                return false
            }
        }

        val now = Instant.now().epochSecond
        val lastUsed = playerCooldowns[uuid]?.get(kit.name.lowercase()) ?: 0L
        // lastUsed holds an expiry, so the kit is blocked while now is before it; a kit never
        // claimed reads 0 and passes.
        if (now < lastUsed) {
            player.method_7353(KitsConfig.getMessage("inCooldown", "kit" to kit.name), false)
            return false
        }

        if (kit.claims) {
            val claims = playerClaims[uuid]?.get(kit.name.lowercase()) ?: 0
            // Example: maxClaims 3 with 3 recorded claims is denied, and with 2 it passes.
            if (claims >= kit.maxClaims) {
                player.method_7353(
                    KitsConfig.getMessage(
                        "kitMaxClaimsReached",
                        "kit" to kit.name,
                        "max" to kit.maxClaims.toString()
                    ), false
                )
                return false
            }
        }

        return true
    }

    /**
     * The order is canClaimKit, the slot check, recording the claim, charging, and only then
     * giving rewards. A failure at any step returns before any reward is given.
     */
    fun giveKit(player: class_3222, kit: KitsConfig.KitConfig) {
        if (!canClaimKit(player, kit)) return
        val uuid = player.method_5667()
        val cooldownSeconds = parseCooldown(kit.cooldown)
        val kitKey = kit.name.lowercase()

        val rewards = effectiveRewards(kit)
        val needSlots = requiredSlotsTotal(rewards)
        val freeSlots = player.method_31548().field_7547.count { it.method_7960() }
        if (freeSlots < needSlots) {
            player.method_7353(KitsConfig.getMessage("inventoryFull"), false)
            return
        }

        val provider = kit.economyProvider ?: KitsConfig.config.economy.defaultProvider
        val currency = kit.currency ?: KitsConfig.config.economy.defaultCurrency
        // Built from kit.cost even when costMoney is false; it is only used when charging.
        val amount = BigDecimal(kit.cost)

        if (KitsDatabaseManager.isUsingDatabase()) {
            // The adapter decides the claim from its own stored cooldown and claim count and
            // returns the new expiry. A null result, when no adapter is present, ends the claim
            // with no message.
            val decision = db?.tryConsumeKit(uuid, kitKey, cooldownSeconds, kit.claims, kit.maxClaims)
            if (decision !is KitsDatabaseAdapter.ClaimDecision.Allowed) {
                if (decision is KitsDatabaseAdapter.ClaimDecision.Denied) {
                    val msg = when (decision.reason) {
                        KitsDatabaseAdapter.ClaimDecision.Reason.COOLDOWN ->
                            KitsConfig.getMessage("inCooldown", "kit" to kit.name)

                        KitsDatabaseAdapter.ClaimDecision.Reason.MAX_CLAIMS ->
                            KitsConfig.getMessage(
                                "kitMaxClaimsReached",
                                "kit" to kit.name,
                                "max" to kit.maxClaims.toString()
                            )

                        else -> KitsConfig.getMessage("inCooldown", "kit" to kit.name)
                    }
                    player.method_7353(msg, false)
                }
                return
            }

            if (kit.costMoney) {
                // When no economy is available the charge counts as failed, so the player gets the
                // notEnoughMoney message.
                val charged = EconomyRouter.isAvailable() && EconomyRouter.charge(uuid, amount, currency, provider)
                if (!charged) {
                    // The claim was already recorded by tryConsumeKit, so a failed charge undoes
                    // it. Example: a stored count of 3 is saved as 2, and 1 drops to 0 and the row
                    // is cleared.
                    db?.clearCooldown(uuid, kitKey)
                    if (kit.claims) {
                        val cur = (db?.getClaims(uuid, kitKey) ?: 0)
                        val newVal = (cur - 1).coerceAtLeast(0)
                        if (newVal <= 0) db?.clearClaims(uuid, kitKey) else db?.saveClaims(uuid, kitKey, newVal)
                    }
                    player.method_7353(KitsConfig.getMessage("notEnoughMoney", "cost" to costLabel(currency, amount)), false)
                    return
                } else {
                    player.method_7353(KitsConfig.getMessage("kitPurchased", "cost" to costLabel(currency, amount)), false)
                }
            }

            // Copies the adapter's result into the cache so later checks in canClaimKit see the
            // same expiry.
            playerCooldowns.getOrPut(uuid) { mutableMapOf() }[kitKey] = decision.newExpiresAt
            if (kit.claims) {
                val m = playerClaims.getOrPut(uuid) { mutableMapOf() }
                m[kitKey] = (m[kitKey] ?: 0) + 1
            }
        } else {
            if (kit.costMoney) {
                // In file mode the charge happens before anything is recorded, so a failed charge
                // needs no rollback.
                val charged = EconomyRouter.isAvailable() && EconomyRouter.charge(uuid, amount, currency, provider)
                if (!charged) {
                    player.method_7353(KitsConfig.getMessage("notEnoughMoney", "cost" to costLabel(currency, amount)), false)
                    return
                } else {
                    player.method_7353(KitsConfig.getMessage("kitPurchased", "cost" to costLabel(currency, amount)), false)
                }
            }

            val now = Instant.now().epochSecond
            // A zero cooldown stores now itself, and the strict less-than check in canClaimKit
            // then allows a claim at once.
            playerCooldowns.getOrPut(uuid) { mutableMapOf() }[kitKey] = now + cooldownSeconds
            if (kit.claims) {
                val m = playerClaims.getOrPut(uuid) { mutableMapOf() }
                m[kitKey] = (m[kitKey] ?: 0) + 1
            }
            // Persisted before the rewards are handed out.
            savePlayerData(uuid)
        }

        rewards.forEach { giveReward(player, it) }

        player.method_7353(KitsConfig.getMessage("kitClaimed", "kit" to kit.name), false)
        // Both sounds are played when set, cooldown sound first.
        kit.cooldownSound?.let { SoundHelper.play(player, it) }
        kit.claimSound?.let { SoundHelper.play(player, it) }
    }

    /**
     * Returns null when there is no server, when parsing throws CommandSyntaxException, or when
     * input is left after the parsed part; the caller then falls back.
     */
    private fun tryParseItemString(input: String, amount: Int, server: MinecraftServer?): class_1799? {
        if (server == null) return null
        val registryAccess = class_7157.method_46722(server.method_30611(), class_7701.field_40182)
        val reader = StringReader(input)
        val itemParser = class_2287.method_9776(registryAccess)
        return try {
            val result = itemParser.method_9778(reader)
            // Rejecting leftover input keeps a string with extra trailing text from being taken as
            // a valid item.
            if (reader.canRead()) null else result.method_9781(amount, false)
        } catch (_: CommandSyntaxException) {
            null
        }
    }

    /**
     * The player and kitName are only needed for cooldown lore and for looking up enchantments and
     * attributes. With a null player those entries are skipped without a message.
     */
    fun createItemStack(config: KitsConfig.ItemConfig, player: class_3222?, kitName: String?): class_1799 {
        // A '{' sends the material through the full item-string parser.
        val item = if (config.material.contains('{')) {
            tryParseItemString(config.material, config.amount, player?.field_13995)
        } else {
            val itemId = class_2960.method_60654(config.material)
            val itemObj = class_7923.field_41178.method_10223(itemId)
            class_1799(itemObj, config.amount)
        } ?: class_1799(
            class_7923.field_41178.method_10223(class_2960.method_60654(config.material.substringBefore('{'))),
            config.amount
        )

        config.customModelData?.let { item.method_57379(class_9334.field_49637, class_9280(it)) }
        if (config.unbreakable) item.method_57379(class_9334.field_49630, class_9300(true))
        config.damage?.let { item.method_57379(class_9334.field_49629, it) }

        val loreList = mutableListOf<String>()
        config.lore?.let { loreList.addAll(it) }

        // Cooldown lore only applies when a kit name is given; reward stacks pass null, so they
        // never get it.
        if (config.cooldownLore && player != null && kitName != null) {
            val cooldown = getCooldownTimeLeft(player, kitName)
            // Every occurrence of %time% is replaced by the text from getCooldownTimeLeft.
            val formattedCooldownLore = KitsConfig.config.messages.cooldownLoreFormat.replace("%time%", cooldown)
            loreList.add(formattedCooldownLore)
        }

        config.displayname?.let {
            item.method_57379(
                class_9334.field_49631,
                CustomColorParser.processAllFormats(it).method_10862(class_2583.field_24360.method_10978(false))
            )
        }

        val lore = loreList.map { loreText ->
            val lineOfLore = CustomColorParser.processAllFormats(loreText)
            lineOfLore.method_10862(class_2583.field_24360.method_10978(false))
        }
        // Runs even when loreList is empty.
        item.method_57379(class_9334.field_49632, class_9290(lore))

        val enchantmentsBuilder = class_9304.class_9305(class_9304.field_49385)
        config.enchants?.forEach { enchantConfig ->
            val enchantLookup = player?.field_13995?.method_30611()?.method_30530(class_7924.field_41265)
            val resourceKey = class_5321.method_29179(class_7924.field_41265, class_2960.method_60654(enchantConfig.name))
            enchantLookup?.method_40264(resourceKey)?.ifPresent { holder ->
                enchantmentsBuilder.method_57550(holder, enchantConfig.level)
            }
        }
        // Runs even when there are no enchants, using the builder started from
        // class_9304.field_49385.
        item.method_57379(class_9334.field_49633, enchantmentsBuilder.method_57549())

        if (config.enchantEffect) item.method_57379(class_9334.field_49641, true)

        val attributeConfigs = config.attributes
        if (!attributeConfigs.isNullOrEmpty()) {
            val builder = class_9285.method_57480()
            attributeConfigs.forEach { attributeConfig: KitsConfig.AttributeConfig ->
                val attributeKey = class_5321.method_29179(class_7924.field_41251, class_2960.method_60654(attributeConfig.name))
                val attribute = player?.field_13995?.method_30611()
                    ?.method_30530(class_7924.field_41251)
                    ?.method_40264(attributeKey)
                    ?.orElse(null)

                if (attribute != null) {
                    // Matching ignores case; any other operation text falls back to the same value
                    // as "add".
                    val operation = when (attributeConfig.operation.lowercase()) {
                        "add" -> class_1322.class_1323.field_6328
                        "multiply_total" -> class_1322.class_1323.field_6331
                        "multiply_base" -> class_1322.class_1323.field_6330
                        else -> class_1322.class_1323.field_6328
                    }
                    // Any unknown slot name falls back to the same value as "any".
                    val slot = when (attributeConfig.slot.lowercase()) {
                        "mainhand" -> class_9274.field_49217
                        "offhand" -> class_9274.field_49218
                        "head" -> class_9274.field_49223
                        "chest" -> class_9274.field_49222
                        "legs" -> class_9274.field_49221
                        "feet" -> class_9274.field_49220
                        "any" -> class_9274.field_49216
                        else -> class_9274.field_49216
                    }

                    // The modifier id is built from the attribute name itself.
                    builder.method_57487(attribute, class_1322(class_2960.method_60654(attributeConfig.name), attributeConfig.amount, operation), slot)
                }
                // Called on every iteration, so the last call carries all the modifiers added
                // before it.
                item.method_57379(class_9334.field_49636, builder.method_57486())
            }
        }

        // Only an exact material match gets book content, so a material given with '{' data never
        // reaches this branch.
        if (config.material == "minecraft:written_book") {
            // With no book config the item is returned as built so far.
            val bookConfig = config.book ?: return item
            val pages = bookConfig.pages.map { pageConfig ->
                class_9262.method_57137(CustomColorParser.processAllFormats(pageConfig.page.joinToString("\n")) as class_2561)
            }
            val bookContent = class_9302(
                class_9262.method_57137(CustomColorParser.processAllFormats(bookConfig.title ?: "Untitled").string),
                bookConfig.author ?: "Unknown",
                bookConfig.generation,
                pages,
                true
            )
            item.method_57379(class_9334.field_49606, bookContent)
        } else if (config.material == "minecraft:writable_book") {
            val bookConfig = config.book ?: return item
            val pages = bookConfig.pages.map { pageConfig ->
                class_9262.method_57137(CustomColorParser.processAllFormats(pageConfig.page.joinToString("\n")).string)
            }
            val writableBookContent = class_9301(pages)
            item.method_57379(class_9334.field_49653, writableBookContent)
        }

        return item
    }

    /**
     * Only true results are cached. A false result is checked again against storage on the next
     * call.
     */
    private fun isFirstJoinDone(uuid: UUID): Boolean {
        if (firstJoinDonePlayers.contains(uuid)) return true
        if (KitsDatabaseManager.isUsingDatabase()) {
            val done = db?.isFirstJoinDone(uuid) ?: false
            if (done) firstJoinDonePlayers.add(uuid)
            return done
        } else {
            val file = File(dataFolder, "$uuid.json")
            if (file.exists()) {
                try {
                    val data = KitsConfig.gson.fromJson(file.readText(), PlayerData::class.java)
                    if (data.firstJoinDone) {
                        firstJoinDonePlayers.add(uuid)
                        return true
                    }
                } catch (_: Exception) {
                }
            }
            return false
        }
    }

    /**
     * In database mode the flag is written here and written again by savePlayerData, which also
     * saves the player's cooldowns and claims.
     */
    private fun markFirstJoinDone(uuid: UUID) {
        firstJoinDonePlayers.add(uuid)
        if (KitsDatabaseManager.isUsingDatabase()) {
            db?.setFirstJoinDone(uuid, true)
        }
        savePlayerData(uuid)
    }

    /**
     * Each first-time kit goes through the full giveKit checks, so a denied one is still added to
     * the returned set. Callers pass this set to giveOnJoinKits as skip.
     */
    fun giveFirstJoinKits(player: class_3222): Set<String> {
        val uuid = player.method_5667()
        if (isFirstJoinDone(uuid)) return emptySet()
        val kitsToGive = mutableSetOf<String>()
        KitsConfig.kits.values.filter { it.firstTimeJoin }.forEach { kit ->
            kitsToGive.add(kit.name.lowercase())
            giveKit(player, kit)
        }
        // Always mark as done for any player who has joined and not received first kits
        markFirstJoinDone(uuid)
        return kitsToGive
    }

    fun giveOnJoinKits(player: class_3222, skip: Set<String> = emptySet()) {
        // Kit names are lowercased before comparing with skip, matching the keys giveFirstJoinKits
        // returns.
        KitsConfig.kits.values.filter { it.onJoin && !skip.contains(it.name.lowercase()) }.forEach { kit ->
            val uuid = player.method_5667()
            if (kit.claims) {
                val claims = playerClaims[uuid]?.get(kit.name.lowercase()) ?: 0
                // Reaching the limit skips the kit without a message; through giveKit the player
                // would get the max-claims message.
                if (claims >= kit.maxClaims) return@forEach
            }
            giveKit(player, kit)
        }
    }

    /**
     * Adds up every number-and-unit pair and ignores any other text. Example: "1d2h30m" gives
     * 86400 + 7200 + 1800 = 95400 seconds. An empty string, or one with no match such as "1w",
     * gives 0.
     */
    private fun parseCooldown(cooldown: String): Long {
        val regex = Regex("(\\d+)([dhms])")
        var total = 0L
        regex.findAll(cooldown).forEach { match ->
            val value = match.groupValues[1].toLong()
            val unit = match.groupValues[2]
            total += when (unit) {
                "d" -> value * 86400
                "h" -> value * 3600
                "m" -> value * 60
                "s" -> value
                else -> 0L
            }
        }
        return total
    }

    private fun getCooldownTimeLeft(player: class_3222, kitName: String): String {
        val uuid = player.method_5667()
        // In database mode a positive stored expiry is used, and the cache is read only when the
        // adapter returns nothing or zero.
        val expiresAt = if (KitsDatabaseManager.isUsingDatabase())
            ((db?.getCooldown(uuid, kitName.lowercase()) ?: 0L).takeIf { it > 0L }
                ?: playerCooldowns[uuid]?.get(kitName.lowercase()) ?: 0L)
        else
            playerCooldowns[uuid]?.get(kitName.lowercase()) ?: 0L

        val now = Instant.now().epochSecond
        val secondsLeft = expiresAt - now
        // An expired or missing cooldown shows the configured ready text instead of a time.
        if (secondsLeft <= 0) return KitsConfig.config.messages.cooldownReadyText
        val h = secondsLeft / 3600
        val m = (secondsLeft % 3600) / 60
        val s = secondsLeft % 60
        // Hours and minutes appear only when non-zero; seconds always do. Example: 3725 gives "1 h
        // 2 m 5 s", and 3600 gives "1 h 0 s".
        return buildString {
            if (h > 0) append("$h h ")
            if (m > 0) append("$m m ")
            append("$s s")
        }.trim()
    }

    fun updateCooldownsAfterReload() {
        // Entries whose kit no longer exists in KitsConfig.kits are left as they are.
        playerCooldowns.forEach { (uuid, map) ->
            map.keys.forEach { kitName ->
                val kit = KitsConfig.kits[kitName] ?: return@forEach
                val now = Instant.now().epochSecond
                val lastUsed = playerCooldowns[uuid]?.get(kitName) ?: 0L
                val time = lastUsed - now
                // now + (lastUsed - now) equals lastUsed, so each unexpired entry keeps its stored
                // expiry.
                if (time > 0) playerCooldowns[uuid]?.put(kitName, now + time)
            }
        }
        // Saves every player with a cooldown map, whether or not an entry changed.
        playerCooldowns.keys.forEach { savePlayerData(it) }
    }

    fun resetKitCooldown(player: class_3222, kitName: String): Boolean {
        val uuid = player.method_5667()
        // Returns false for an unknown kit before touching any state.
        val kit = KitsConfig.kits[kitName.lowercase()] ?: return false
        playerCooldowns[uuid]?.remove(kitName.lowercase())
        // Called whenever an adapter is present, in either storage mode.
        db?.clearCooldown(uuid, kitName.lowercase())
        savePlayerData(uuid)
        player.method_7353(KitsConfig.getMessage("kitCooldownResetSelf", "kit" to kit.name), false)
        return true
    }

    /**
     * Must match what giveReward places. item_pack counts only entries with a material, the same
     * entries giveReward skips otherwise. item_random always reserves one slot, even if its pick
     * has no material.
     */
    private fun requiredSlotsFor(reward: KitsConfig.Reward): Int = when (reward.type.lowercase()) {
        "item" -> 1
        "item_pack" -> reward.pack?.count { it.material != null } ?: 0
        "item_random" -> 1
        "command", "command_random", "command_pack" -> 0
        else -> 0
    }

    private fun requiredSlotsTotal(rewards: List<KitsConfig.Reward>): Int =
        rewards.sumOf { requiredSlotsFor(it) }

    /**
     * Entries with weight zero or below are never picked. Example: weights 1 and 3 give a total of
     * 4, and a draw of 2.5 becomes 1.5 and then -1.5, so the second entry is picked.
     */
    private fun selectWeighted(list: List<KitsConfig.WeightedRewardEntry>): KitsConfig.WeightedRewardEntry? {
        val valid = list.filter { it.weight > 0.0 }
        if (valid.isEmpty()) return null
        val total = valid.sumOf { it.weight }
        var r = Random.nextDouble(0.0, total)
        for (e in valid) {
            r -= e.weight
            if (r <= 0) return e
        }
        // Returned when the loop ends without r reaching zero.
        return valid.last()
    }

    /**
     * Always builds with enchantEffect false and a null kitName, so pack entries never get
     * cooldown lore.
     */
    private fun createStack(entry: KitsConfig.PrizePackEntry, player: class_3222): class_1799 {
        val material = entry.material ?: "minecraft:paper"
        val amount = entry.amount ?: 1
        val tmpCfg = KitsConfig.ItemConfig(
            material = material,
            amount = amount,
            customModelData = entry.customModelData,
            enchants = entry.enchants,
            displayname = entry.displayname,
            lore = entry.lore,
            enchantEffect = false,
            unbreakable = entry.unbreakable ?: false,
            attributes = entry.attributes
        )
        return createItemStack(tmpCfg, player, null)
    }

    private fun runCommand(cmd: String?, player: class_3222) {
        // A null or blank command is ignored, so a random pick with no command does nothing.
        if (cmd.isNullOrBlank()) return
        // Every %player% is replaced with the player's method_5477() text before the command is
        // run.
        val processed = cmd.replace("%player%", player.method_5477().string)
        player.field_13995.method_3734().method_44252(player.field_13995.method_3739(), processed)
    }

    private fun giveReward(player: class_3222, reward: KitsConfig.Reward) {
        // Matching ignores case; an unknown type gives nothing and reserves no slot.
        when (reward.type.lowercase()) {
            "item" -> {
                val material = reward.material ?: "minecraft:paper"
                val amount = reward.amount ?: 1
                val tmpCfg = KitsConfig.ItemConfig(
                    material = material,
                    amount = amount,
                    customModelData = reward.customModelData,
                    enchants = reward.enchants,
                    displayname = reward.displayname,
                    lore = reward.lore,
                    enchantEffect = reward.enchantEffect ?: false,
                    unbreakable = reward.unbreakable ?: false,
                    attributes = reward.attributes,
                    book = reward.book
                )
                val stack = createItemStack(tmpCfg, player, null)
                player.method_31548().method_7394(stack)
            }

            "command" -> runCommand(reward.command, player)

            "item_pack" -> reward.pack?.forEach { entry ->
                if (entry.material == null) return@forEach
                val stack = createStack(entry, player)
                player.method_31548().method_7394(stack)
            }

            "command_pack" -> reward.pack?.forEach { entry -> runCommand(entry.command, player) }

            "item_random" -> {
                val picked = selectWeighted(reward.randomList ?: emptyList())
                // A null pick or a pick without a material gives nothing.
                if (picked?.material != null) {
                    val packEntry = KitsConfig.PrizePackEntry(
                        material = picked.material,
                        amount = picked.amount,
                        displayname = picked.displayname,
                        lore = picked.lore,
                        enchants = picked.enchants,
                        attributes = picked.attributes,
                        unbreakable = picked.unbreakable,
                        hideTooltip = picked.hideTooltip,
                        customModelData = picked.customModelData
                    )
                    val stack = createStack(packEntry, player)
                    player.method_31548().method_7394(stack)
                }
            }

            "command_random" -> {
                val picked = selectWeighted(reward.randomList ?: emptyList())
                runCommand(picked?.command, player)
            }
        }
    }

    /**
     * Example: 10.50 with "coins" gives "10.50 coins", and with a blank currency just "10.50".
     */
    private fun costLabel(currency: String, amount: BigDecimal): String =
        if (currency.isBlank()) amount.toPlainString() else "${amount.toPlainString()} $currency"
}
