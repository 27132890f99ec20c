/*
 * Sets up the kit system at startup by loading config, the database, the kit command and kit
 * blocks, then registering event handlers. On join, the player's kit giving is handed to
 * player.field_13995.execute rather than run inline. Block use and attack handlers share the
 * lookup through KitBlockManager.getKitAt, and on server stop the database and GUI are shut down.
 */
package org.rensalix.shadowkits

import net.fabricmc.api.ModInitializer
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents
import net.fabricmc.fabric.api.event.player.AttackBlockCallback
import net.fabricmc.fabric.api.event.player.UseBlockCallback
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents
import net.minecraft.class_1268
import net.minecraft.class_1269
import net.minecraft.class_239
import net.minecraft.class_3222

import org.rensalix.shadowkits.commands.KitCommand
import org.rensalix.shadowkits.config.KitsConfig
import org.rensalix.shadowkits.database.KitsDatabaseManager
import org.rensalix.shadowkits.gui.BlockPrivewGUIConfig
import org.rensalix.shadowkits.gui.MainGUI
import org.rensalix.shadowkits.gui.MainGUIConfig
import org.rensalix.shadowkits.kits.KitBlockManager
import org.rensalix.shadowkits.kits.KitManager

class Shadowkits : ModInitializer {
	override fun onInitialize() {
		println("[ShadowKits] initializing")

		KitsConfig.loadConfig()
		KitsDatabaseManager.initialize()
		KitCommand.register()

		KitBlockManager.loadKitBlocks()

		ServerPlayConnectionEvents.JOIN.register { handler, _, _ ->
			val player = handler.field_14140
			player.field_13995.execute {
				// The result of the first-join pass goes to giveOnJoinKits, so on-join giving
				// knows whether a kit was already handed out.
				val givenOnce = KitManager.giveFirstJoinKits(player)
				KitManager.giveOnJoinKits(player, givenOnce)
			}
		}

		ServerLifecycleEvents.SERVER_STARTED.register {

			// Kit blocks are loaded here, at initialization and again after both GUI configs
			// reload.
			KitBlockManager.loadKitBlocks() // reload blocks
			MainGUIConfig.reload()
			BlockPrivewGUIConfig.reload()
			KitBlockManager.loadKitBlocks()

		}

		ServerPlayConnectionEvents.DISCONNECT.register { handler, _ ->
			val player = handler.field_14140

			player.field_13995.execute{
				MainGUI.cancelRefresh(player)
			}

		}

		UseBlockCallback.EVENT.register { player, world, hand, hitResult ->

			if (hand != class_1268.field_5808) return@register class_1269.field_5811

			// The hit position is read only when world.field_9236 is false and the hit type is
			// class_240.field_1332.
			if (!world.field_9236 && hitResult.method_17783() == class_239.class_240.field_1332) {

				val pos = hitResult.method_17777()

				if (KitBlockManager.getKitAt(pos, world) == null) return@register class_1269.field_5811

				// The true flag marks the use path, and the attack handler below passes false for
				// the same position check.
				KitBlockManager.onBlockInteract(player as class_3222, pos, true)
				return@register class_1269.field_5812
			}

			class_1269.field_5811
		}

		AttackBlockCallback.EVENT.register { player, world, hand, pos, direction ->

			if (world.field_9236) return@register class_1269.field_5811
			if (KitBlockManager.getKitAt(pos, world) != null) {
				// Both handlers return class_1269.field_5812 only when a kit sits at the position
				// and class_1269.field_5811 otherwise.
				KitBlockManager.onBlockInteract(
					player as class_3222, pos, false
				)
				return@register class_1269.field_5812
			}

			class_1269.field_5811

		}



		ServerLifecycleEvents.SERVER_STOPPING.register {
			// The database shuts down before MainGUI.shutdownAll runs.
			KitsDatabaseManager.shutdown()
			MainGUI.shutdownAll()
		}

		println("[ShadowKits] initialized Successful")
	}
}
