/*
 * Registers the /kit and /kits commands through Fabric's command callback and sends each
 * subcommand to kit, GUI or kit-block logic. Each "kit" branch is registered in its own
 * dispatcher.register call, and Brigadier merges literals of the same name into one tree, so
 * create, claim, give, remove, reload, preview, reset and block all end up under a single /kit
 * node. Every branch gates itself with permissionsSystem.hasPermission, reads its string
 * arguments, checks the kit or player, and replies through KitsConfig.getMessage keys. Kit
 * definitions live in the shared KitsConfig.kits map, keyed by lowercased name, which the
 * suggestion provider, createKit and removeKit all read or write. Executors return 1 on success
 * and 0 on most rejected input.
 */
package org.rensalix.shadowkits.commands

import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.suggestion.SuggestionProvider
import java.io.File
import java.util.concurrent.CompletableFuture
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback
import net.minecraft.class_2168
import net.minecraft.class_2170
import net.minecraft.class_239
import net.minecraft.class_3222
import net.minecraft.class_3965
import org.rensalix.shadowkits.config.KitsConfig
import org.rensalix.shadowkits.database.KitsDatabaseManager
import org.rensalix.shadowkits.gui.BlockPrivewGUIConfig
import org.rensalix.shadowkits.gui.MainGUI
import org.rensalix.shadowkits.gui.MainGUIConfig
import org.rensalix.shadowkits.gui.PrivewGUI
import org.rensalix.shadowkits.gui.PrivewGUIConfig
import org.rensalix.shadowkits.kits.KitBlockManager
import org.rensalix.shadowkits.kits.KitManager
import org.rensalix.shadowkits.utils.PermissionsSystem
import org.rensalix.shadowkits.utils.SoundHelper

object KitCommand {

    /**
     * One checker instance is shared by every requires predicate below; admin branches pass 4 as
     * the last argument, while claim, preview and /kits pass 0.
     */
    private val permissionsSystem = PermissionsSystem()

    // Подсказки с названиями китов
    private val kitSuggestionProvider = SuggestionProvider<class_2168> { context, builder ->
        CompletableFuture.completedFuture(run {
            // Suggests the map keys, not KitConfig.name, so kits made by createKit are offered
            // lowercased, e.g. a kit created as "Starter" is suggested as "starter".
            KitsConfig.kits.keys.forEach { builder.suggest(it) }
            // Suggestions are built synchronously and wrapped in an already completed future, so
            // the whole kit map is walked each time completion is requested.
            builder.build()
        })
    }

    /**
     * Offers the names of the players on the server's player list at the moment of completion;
     * both give and reset use it.
     */
    private val playerSuggestionProvider = SuggestionProvider<class_2168> { context, builder ->
        CompletableFuture.completedFuture(run {
            val server = context.source.method_9211()
            val players = server.method_3760().method_14571()

            players.forEach { player ->
                builder.suggest(player.method_5477().string)
            }
            builder.build()
        })

    }

    fun register() {
        // All branches are added inside this one callback; of its three parameters only dispatcher
        // is used.
        CommandRegistrationCallback.EVENT.register { dispatcher, registryAccess, environment ->
            // /kit create <name>
            dispatcher.register(
                class_2170.method_9247("kit")
                    .then(
                        class_2170.method_9247("create")
                            .requires { source -> permissionsSystem.hasPermission(source, "kit.create", 4) }
                            .then(
                                class_2170.method_9244("kitName", StringArgumentType.string())
                                    .suggests(kitSuggestionProvider)
                                    .executes { ctx ->
                                        val player = ctx.source.method_44023() ?: return@executes 0
                                        // StringArgumentType.string() accepts a bare word or a
                                        // quoted phrase, so kit names that contain spaces must be
                                        // typed in quotes.
                                        val kitName = StringArgumentType.getString(ctx, "kitName")
                                        // Only a source that yields a player gets this far; a null
                                        // player ends the command with 0 on the line above.
                                        createKit(player, kitName)
                                        // Returns 1 even when createKit rejects a duplicate name,
                                        // because createKit reports that outcome only through a
                                        // chat message.
                                        1
                                    }
                            )
                    )
            )

            // /kit claim <name>
            dispatcher.register(
                class_2170.method_9247("kit")
                    .then(
                        class_2170.method_9247("claim")
                            .requires { source -> permissionsSystem.hasPermission(source, "kit.claim", 0) }
                            .then(
                                class_2170.method_9244("kitName", StringArgumentType.string())
                                    .suggests(kitSuggestionProvider)
                                    .executes { ctx ->
                                        val player = ctx.source.method_44023() ?: return@executes 0
                                        val kitName = StringArgumentType.getString(ctx, "kitName")
                                        // Any checks after the kit lookup happen inside
                                        // KitManager.giveKit, which claimKit calls.
                                        claimKit(player, kitName)
                                        1
                                    }
                            )
                    )
            )

            // /kit give <name> <player>
            dispatcher.register(
                class_2170.method_9247("kit")
                    .then(
                        class_2170.method_9247("give")
                            .requires { source -> permissionsSystem.hasPermission(source, "kit.give", 4) }
                            .then(
                                class_2170.method_9244("kitName", StringArgumentType.string())
                                    .suggests(kitSuggestionProvider)
                                    .then(
                                        class_2170.method_9244("playerName", StringArgumentType.string())
                                            .suggests(playerSuggestionProvider)
                                            .executes { ctx ->
                                                val sender = ctx.source
                                                val kitName = StringArgumentType.getString(ctx, "kitName")
                                                val playerName = StringArgumentType.getString(ctx, "playerName")
                                                // Resolves the typed name through the server's
                                                // player list; a null result is reported as
                                                // playerNotFound and the command returns 0.
                                                val target = sender.method_9211().method_3760().method_14566(playerName)

                                                if (target == null) {
                                                    sender.method_9213(KitsConfig.getMessage("playerNotFound"))
                                                    return@executes 0
                                                }

                                                // The kit is checked only inside giveKitToPlayer,
                                                // after the target is resolved, so a bad player name
                                                // is reported before a bad kit name.
                                                giveKitToPlayer(sender, kitName, target)
                                                1
                                            }
                                    )
                            )
                    )
            )

            // /kit remove <name>
            dispatcher.register(
                class_2170.method_9247("kit")
                    .then(
                        class_2170.method_9247("remove")
                            .requires { source -> permissionsSystem.hasPermission(source, "kit.remove", 4) }
                            .then(
                                class_2170.method_9244("kitName", StringArgumentType.string())
                                    .suggests(kitSuggestionProvider)
                                    .executes { ctx ->
                                        val sender = ctx.source
                                        val kitName = StringArgumentType.getString(ctx, "kitName")
                                        // removeKit does its own existence check and messaging, so
                                        // this branch returns 1 whether or not the kit existed.
                                        removeKit(sender, kitName)
                                        1
                                    }
                            )
                    )
            )

            // /kit reload
            dispatcher.register(
                class_2170.method_9247("kit")
                    .then(
                        class_2170.method_9247("reload")
                            .requires { source -> permissionsSystem.hasPermission(source, "kit.reload", 4) }
                            .executes { ctx ->
                                val sender = ctx.source
                                // Reload runs in a fixed sequence: config first, then the database
                                // manager is shut down and initialized again, open main menus are
                                // closed before MainGUIConfig reloads, the preview template cache
                                // is reset, and kit blocks are loaded last.
                                KitsConfig.loadConfig()
                                KitsDatabaseManager.shutdown()
                                KitsDatabaseManager.initialize()

                                MainGUI.shutdownAll()
                                MainGUIConfig.reload()
                                PrivewGUIConfig.resetCacheTemplate()
                                BlockPrivewGUIConfig.reload()
                                KitBlockManager.loadKitBlocks()

                                sender.method_9226({ KitsConfig.getMessage("kitsReloaded") }, false )
                                1
                            }
                    )
            )

            // /kits
            dispatcher.register(
                class_2170.method_9247("kits")
                    .requires { source -> permissionsSystem.hasPermission(source, "kits.view", 0) }
                    .executes { ctx ->
                        val player = ctx.source.method_44023() ?: return@executes 0
                        // /kits is a separate root literal with no arguments; once a player is
                        // present it opens the main menu and always returns 1.
                        MainGUI.open(player)
                        1
                    }
            )

            // /kit preview <name>
            dispatcher.register(
                class_2170.method_9247("kit")
                    .then(
                        class_2170.method_9247("preview")
                            .requires { source -> permissionsSystem.hasPermission(source, "kit.preview", 0) }
                            .then(
                                class_2170.method_9244("kitName", StringArgumentType.string())
                                    .suggests(kitSuggestionProvider)
                                    .executes { ctx ->
                                        val player = ctx.source.method_44023() ?: return@executes 0
                                        val kitName = StringArgumentType.getString(ctx, "kitName")
                                        // Unlike create and remove, the lookup goes through
                                        // KitManager.getKit with the name exactly as typed, so
                                        // case handling depends on that method.
                                        val kit = KitManager.getKit(kitName)

                                        if (kit == null) {
                                            player.method_7353(
                                                KitsConfig.getMessage("kitNotFound", "kit" to kitName),
                                                false
                                            )
                                            return@executes 0
                                        }

                                        // The preview receives the resolved kit object rather than
                                        // its name.
                                        PrivewGUI.open(player, kit)
                                        1
                                    }
                            )
                    )
            )

            // /kit reset <player> <kit>
            dispatcher.register(
                class_2170.method_9247("kit")
                    .then(
                        class_2170.method_9247("reset")
                            .requires { source -> permissionsSystem.hasPermission(source, "kit.reset", 4) }
                            .then(
                                class_2170.method_9244("playerName", StringArgumentType.string())
                                    .suggests(playerSuggestionProvider)
                                    .then(
                                        class_2170.method_9244("kitName", StringArgumentType.string())
                                            .suggests(kitSuggestionProvider)
                                            .executes { ctx ->
                                                val sender = ctx.source
                                                // Argument order here is player then kit, the
                                                // reverse of /kit give.
                                                val playerName = StringArgumentType.getString(ctx, "playerName")
                                                val kitName = StringArgumentType.getString(ctx, "kitName")

                                                val target = sender.method_9211().method_3760().method_14566(playerName)
                                                if (target == null) {
                                                    sender.method_9213(KitsConfig.getMessage("playerNotFound"))
                                                    return@executes 0
                                                }

                                                // A false result from resetKitCooldown is always
                                                // reported as kitNotFound, whatever caused it.
                                                if (!KitManager.resetKitCooldown(target, kitName)) {
                                                    sender.method_9213(KitsConfig.getMessage("kitNotFound", "kit" to kitName))
                                                    return@executes 0
                                                }

                                                // The reply fills both placeholders, using the
                                                // player name as typed rather than the target's own
                                                // name.
                                                sender.method_9226({KitsConfig.getMessage("kitCooldownReset", "kit" to kitName, "player" to playerName) }, false)
                                                1
                                            }
                                    )
                            )
                    )
            )

            // /kit block set <kit>
            // /kit block unset
            dispatcher.register(
                class_2170.method_9247("kit")
                    .then(
                        class_2170.method_9247("block")
                            .then(
                                class_2170.method_9247("set")
                                    .requires { source -> permissionsSystem.hasPermission(source, "kit.block.set", 4) }
                                    .then(
                                        class_2170.method_9244("kitName", StringArgumentType.string())
                                            .suggests(kitSuggestionProvider)
                                            .executes { ctx ->
                                                val player = ctx.source.method_44023() ?: return@executes 0
                                                // The permission check sits on the set and unset
                                                // literals, not on "block"; the kit is resolved
                                                // before the ray trace, so an unknown kit is
                                                // reported even when the player is not looking at a
                                                // block.
                                                val kitName = StringArgumentType.getString(ctx, "kitName")
                                                val kit = KitManager.getKit(kitName)

                                                if (kit == null) {
                                                    player.method_7353(KitsConfig.getMessage("kitNotFound", "kit" to kitName), false)
                                                    return@executes 0
                                                }

                                                // Получаем блок, на который смотрит игрок
                                                val hitResult = player.method_5745(6.0, 0f, false)
                                                // Any hit type other than the one compared here
                                                // returns 0 with kitBlockLookAtBlock; only that type
                                                // makes the cast below valid.
                                                if (hitResult.method_17783() != class_239.class_240.field_1332) {
                                                    player.method_7353(KitsConfig.getMessage("kitBlockLookAtBlock"), false)
                                                    return@executes 0
                                                }

                                                // This cast depends on the hit type check directly
                                                // above.
                                                val blockPos = (hitResult as class_3965).method_17777()
                                                // Stores kit.name from the resolved kit, not the
                                                // typed argument, together with the player's current
                                                // world.
                                                KitBlockManager.setKitBlock(blockPos, kit.name, player.method_37908())
                                                // The coordinates are converted with toString
                                                // because getMessage takes string placeholder pairs.
                                                player.method_7353(KitsConfig.getMessage("kitBlockSet", "kit" to kit.name, "x" to blockPos.method_10263().toString(), "y" to blockPos.method_10264().toString(), "z" to blockPos.method_10260().toString()), false)

                                                1
                                            }
                                    )
                            )
                            .then(
                                class_2170.method_9247("unset")
                                    .requires { source -> permissionsSystem.hasPermission(source, "kit.block.unset", 4) }
                                    .executes { ctx ->
                                        val player = ctx.source.method_44023() ?: return@executes 0

                                        // Получаем блок, на который смотрит игрок
                                        val hitResult = player.method_5745(6.0, 0f, false)
                                        if (hitResult.method_17783() != class_239.class_240.field_1332) {
                                            player.method_7353(KitsConfig.getMessage("kitBlockLookAtBlock"), false)
                                            return@executes 0
                                        }

                                        val blockPos = (hitResult as class_3965).method_17777()
                                        // Unset takes no kit argument; it passes the targeted
                                        // position and the player's world to KitBlockManager, and
                                        // the success message is sent without checking whether a
                                        // kit block was mapped there.
                                        KitBlockManager.unsetKitBlock(blockPos, player.method_37908())
                                        player.method_7353(KitsConfig.getMessage("kitBlockUnset", "x" to blockPos.method_10263().toString(), "y" to blockPos.method_10264().toString(), "z" to blockPos.method_10260().toString()), false)

                                        1
                                    }
                            )
                    )
            )
        }
    }

    /**
     * Duplicate detection compares lowercased keys: with "starter" stored, "/kit create STARTER"
     * is rejected with kitAlreadyExists.
     */
    private fun createKit(player: class_3222, name: String) {
        if (KitsConfig.kits.containsKey(name.lowercase())) {
            player.method_7353(KitsConfig.getMessage("kitAlreadyExists", "kit" to name), false)
            return
        }
        // The new kit keeps the typed casing in name while its map key is lowercased, so "Starter"
        // is stored under "starter" but keeps "Starter" as its name; it starts with an empty item
        // list and a paper display item.
        val defaultKit = KitsConfig.KitConfig(
            name = name,
            onJoin = false,
            cooldown = "5m",
            claims = false,
            slotOnPage = 99,
            permission = "kit.create",
            economyProvider = null,
            currency = null,
            costMoney = false,
            cost = 0,
            claimSound = "minecraft:entity.player.levelup",
            cooldownSound = "minecraft:entity.villager.no",
            maxClaims = 1,
            displayItem = KitsConfig.ItemConfig(
                material = "minecraft:paper"
            ),
            items = emptyList()
        )

        KitsConfig.kits[name.lowercase()] = defaultKit
        // The map is updated before saveConfig, so the saved config includes the new kit.
        KitsConfig.saveConfig()
        player.method_7353(KitsConfig.getMessage("kitCreated", "kit" to name), false)
    }

    /**
     * Sends feedback only for a missing kit; what the player sees after a successful lookup is
     * left to KitManager.giveKit.
     */
    private fun claimKit(player: class_3222, kitName: String) {
        val kit = KitManager.getKit(kitName)
        if (kit == null) {
            player.method_7353(KitsConfig.getMessage("kitNotFound", "kit" to kitName), false)
            return
        }

        KitManager.giveKit(player, kit)
    }

    /**
     * Admin give path: unlike claimKit, it calls givePlayerKit and then sends the claim message
     * and sound itself, so the target sees kitClaimed and the sender sees kitGiven.
     */
    private fun giveKitToPlayer(sender: class_2168, kitName: String, target: class_3222) {
        val kit = KitManager.getKit(kitName)
        if (kit == null) {
            sender.method_9213(KitsConfig.getMessage("kitNotFound", "kit" to kitName))
            return
        }

        // A false result is always reported to the sender as inventoryFull, and the target then
        // gets no message or sound.
        val success = KitManager.givePlayerKit(target, kit)
        if (!success) {
            sender.method_9213(KitsConfig.getMessage("inventoryFull"))
            return
        }

        target.method_7353(KitsConfig.getMessage("kitClaimed", "kit" to kit.name), false)
        // The kit's configured claimSound plays only after a successful give.
        SoundHelper.play(target, kit.claimSound)

        sender.method_9226({ KitsConfig.getMessage("kitGiven", "kit" to kit.name, "player" to target.method_5477().string) }, false)
    }

    /**
     * Removes a kit from the in-memory map, from the saved config and from its own JSON file.
     */
    private fun removeKit(sender: class_2168, kitName: String) {

        // The file path comes from the lowercased name, e.g. "/kit remove Starter" targets
        // starter.json inside kitsFolder; the path is built before the existence check but used
        // only after it.
        val kitFile = File(KitsConfig.kitsFolder, "${kitName.lowercase()}.json")

        if (!KitsConfig.kits.containsKey(kitName.lowercase())) {
            sender.method_9213(KitsConfig.getMessage("kitNotFound", "kit" to kitName))
            return
        }

        // The map entry is removed and the config saved before the file is touched, so both are
        // updated even when no JSON file exists.
        KitsConfig.kits.remove(kitName.lowercase())
        KitsConfig.saveConfig()

        // The file is deleted only when it exists; a kit without a JSON file is still removed.
        if (kitFile.exists())
            kitFile.delete()

        // The reply repeats the name as typed, not the lowercased key.
        sender.method_9226({ KitsConfig.getMessage("kitRemoved", "kit" to kitName) }, false)
    }
}
