package org.rensalix.shadowkits.economy

import org.rensalix.beconomy.api.BEconomy
import org.rensalix.beconomy.api.EconomyAPI
import java.math.BigDecimal
import java.util.UUID

/**
 * Bridge to BEconomy.
 *
 * Call sequence:
 *   1. Resolve the BEconomy API (cached once obtained).
 *   2. Resolve the currency key, falling back to the raw key on failure.
 *   3. Check the player has sufficient funds.
 *   4. Deduct the amount, falling back to subtractBalance if decreaseBalance fails.
 */
object BEconomyHook : EconomyBridge {

    /** Cached API – null means not yet resolved. */
    @Volatile private var api: EconomyAPI? = null

    private fun ensureApi(): EconomyAPI? {
        if (api != null) return api
        // getAPI may fail before initialization; a failure returns null without caching, so later
        // calls retry.
        if (!BEconomy.isInitialized()) {
            // Not flagged as initialized yet: try anyway and cache only on success
            return runCatching { BEconomy.getAPI() }
                .onSuccess { api = it }
                .getOrNull()
        }
        // Once flagged as initialized, getAPI is not wrapped and any exception reaches the caller.
        api = BEconomy.getAPI()
        return api
    }

    /** Returns true when BEconomy's API is reachable. */
    override fun isAvailable(): Boolean {
        return ensureApi() != null
    }

    /**
     * Tries to charge [price] from [uuid] using BEconomy.
     *
     * @param uuid      The UUID of the purchasing player.
     * @param price     Amount to deduct.
     * @param currency  A currency key; used as-is if it cannot be resolved.
     * @return true if the charge was successful, false otherwise.
     */
    override fun charge(uuid: UUID, price: BigDecimal, currency: String): Boolean {
        val economy = ensureApi() ?: return false

        val type = runCatching { economy.getCurrencyTypeOrFallback(currency) }
            .getOrElse { currency }

        if (!economy.hasEnoughFunds(uuid, price, type)) {
            return false
        }

        // subtractBalance runs only if decreaseBalance throws; a false result from decreaseBalance
        // is returned as is. The two calls take price and type in different order.
        return runCatching { economy.decreaseBalance(uuid, type, price) }
            .getOrElse {
                runCatching { economy.subtractBalance(uuid, price, type) }.getOrDefault(false)
            }
    }
}
