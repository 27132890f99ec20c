// Stand-in: a small working replacement for the BEconomy API (own code, written from ShadowKits' calls): balances
// kept in memory per player and currency type, with one default type; a withdrawal succeeds only when the balance covers it.
package org.rensalix.beconomy.api

import java.math.BigDecimal
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object BEconomy {
    private var api: EconomyAPI? = null

    fun isInitialized() = api != null

    fun getAPI(): EconomyAPI = api ?: throw IllegalStateException("BEconomy is not initialized")

    /** Stand-in only: what the server does when the BEconomy mod is present. */
    fun init(economy: EconomyAPI) {
        api = economy
    }
}

class EconomyAPI(private val defaultType: String = "dollars") {
    private val balances = ConcurrentHashMap<Pair<UUID, String>, BigDecimal>()

    /** One currency type: every key falls back to it. */
    fun getCurrencyTypeOrFallback(key: String): String = defaultType

    fun getBalance(uuid: UUID, type: String): BigDecimal = balances[uuid to type] ?: BigDecimal.ZERO

    fun setBalance(uuid: UUID, type: String, amount: BigDecimal) {
        balances[uuid to type] = amount
    }

    fun hasEnoughFunds(uuid: UUID, amount: BigDecimal, type: String) = getBalance(uuid, type) >= amount

    @Synchronized
    fun decreaseBalance(uuid: UUID, type: String, amount: BigDecimal): Boolean {
        if (!hasEnoughFunds(uuid, amount, type)) return false
        balances[uuid to type] = getBalance(uuid, type) - amount
        return true
    }

    fun subtractBalance(uuid: UUID, amount: BigDecimal, type: String) = decreaseBalance(uuid, type, amount)
}
