/*
 * Turns a configured reward into a class_1799 icon for a player by picking a source per reward
 * type and routing every case through KitManager.createItemStack with a KitsConfig.ItemConfig.
 * Item rewards use their own fields. Pack and random rewards borrow the first entry that names a
 * material. Command rewards and item_random take displayItem when it is set, and anything left
 * falls back to a single named paper built by makeFallbackPaper. The object holds no state, so
 * calls need no order.
 */
package org.rensalix.shadowkits.gui

import org.rensalix.shadowkits.config.KitsConfig
import org.rensalix.shadowkits.kits.KitManager
import net.minecraft.class_1799
import net.minecraft.class_3222

/**
 * Builds the icon for a reward according to its type:
 * - "item": created directly from the Reward fields
 * - command types and "item_random": displayItem (if present) is used first
 * - "item_pack" / "item_random": the first entry that has a material
 * - otherwise a named paper item
 */
object RewardIconFactory {
    /**
     * Returns an icon for any type string; unknown types still yield paper named by displayname or
     * "&7Reward", so callers get a class_1799 back in every case.
     */
    fun iconFor(player: class_3222, r: KitsConfig.Reward): class_1799 {
        // The type is lowercased before matching, so "Item_Pack" and "item_pack" take the same
        // branch.
        return when (r.type.lowercase()) {
            "item" -> {
                // Missing material or amount default to paper and 1, so a bare item reward with
                // neither set becomes one piece of paper; unbreakable and enchantEffect become
                // true only when they are explicitly true, with null treated as false.
                val material = r.material ?: "minecraft:paper"
                val amount = r.amount ?: 1
                KitManager.createItemStack(
                    KitsConfig.ItemConfig(
                        material = material,
                        amount = amount,
                        customModelData = r.customModelData,
                        enchants = r.enchants,
                        displayname = r.displayname,
                        lore = r.lore,
                        unbreakable = r.unbreakable == true,
                        enchantEffect = r.enchantEffect == true,
                        attributes = r.attributes
                    ),
                    player,
                    null
                )
            }

            "command", "command_pack" -> {
                // display item (if provided) > generic paper
                r.displayItem?.let { di ->
                    KitManager.createItemStack(
                        KitsConfig.ItemConfig(
                            material = di.material,
                            amount = di.amount,
                            customModelData = di.customModelData,
                            enchants = null,
                            displayname = di.displayname,
                            lore = di.lore,
                            enchantEffect = di.enchantEffect
                        ),
                        player,
                        null
                    )
                } ?: makeFallbackPaper(r.displayname ?: "&eCommand")
            }
            "item_pack" -> {
                // Entries without a material are skipped: for a pack of [{material null},
                // {material "minecraft:stone", amount null}] the icon is one stone. It takes the
                // reward's name and lore when set, otherwise that entry's, and enchantEffect is
                // forced off.
                val first = r.pack?.firstOrNull { it.material != null }
                if (first != null) {
                    // Use first entry of pack to make the icon
                    KitManager.createItemStack(
                        KitsConfig.ItemConfig(
                            material = first.material!!, // safe because filtered
                            amount = first.amount ?: 1,
                            customModelData = first.customModelData,
                            enchants = first.enchants,
                            displayname = r.displayname ?: first.displayname,
                            lore = r.lore ?: first.lore,
                            unbreakable = first.unbreakable ?: false,
                            enchantEffect = false,
                            attributes = first.attributes
                        ),
                        player,
                        null
                    )
                } else {
                    // Reached when pack is null, empty or has no entry with a material.
                    makeFallbackPaper(r.displayname ?: "&eItem Pack")
                }
            }
            "command_random" -> {
                // display item (if provided) > generic paper
                r.displayItem?.let { di ->
                    KitManager.createItemStack(
                        KitsConfig.ItemConfig(
                            material = di.material,
                            amount = di.amount,
                            customModelData = di.customModelData,
                            enchants = null,
                            displayname = di.displayname,
                            lore = di.lore,
                            enchantEffect = di.enchantEffect
                        ),
                        player,
                        null
                    )
                } ?: makeFallbackPaper(r.displayname ?: "&eRandom Command")
            }

            "item_random" -> {
                // prefer displayItem override
                r.displayItem?.let { di ->
                    KitManager.createItemStack(
                        KitsConfig.ItemConfig(
                            material = di.material,
                            amount = di.amount,
                            customModelData = di.customModelData,
                            enchants = null,
                            displayname = di.displayname,
                            lore = di.lore,
                            enchantEffect = di.enchantEffect
                        ),
                        player,
                        null
                    )
                } ?: run {
                    // or preview from the first entry in randomList
                    r.randomList?.firstOrNull { it.material != null }?.let { first ->
                        return KitManager.createItemStack(
                            KitsConfig.ItemConfig(
                                material = first.material!!, // safe because filtered
                                amount = first.amount ?: 1,
                                customModelData = first.customModelData,
                                enchants = first.enchants,
                                displayname = r.displayname ?: first.displayname,
                                lore = r.lore ?: first.lore,
                                unbreakable = first.unbreakable ?: false,
                                enchantEffect = false,
                                attributes = first.attributes
                            ),
                            player,
                            null
                        )
                    }
                    // The return inside the let above leaves iconFor directly, so this paper is
                    // built only when there is no displayItem and no randomList entry with a
                    // material.
                    makeFallbackPaper(r.displayname ?: "&eRandom Item")
                }
            }


            else -> {
                makeFallbackPaper(r.displayname ?: "&7Reward")
            }
        }
    }

    /**
     * Builds the paper with a null player, from only material, amount, name and enchantEffect;
     * every fallback is exactly one paper.
     */
    private fun makeFallbackPaper(name: String): class_1799 {
        return KitManager.createItemStack(
            KitsConfig.ItemConfig(
                material = "minecraft:paper",
                amount = 1,
                displayname = name,
                enchantEffect = false
            ),
            null,  // no player needed for this fallback
            null
        )
    }
}
