// Stand-in: a small working replacement for Impactor's economy API (own code, not Impactor's): balances kept in
// memory per player and currency, with one primary currency; a withdrawal succeeds only when the balance covers it.
package net.impactdev.impactor.api.economy

import java.math.BigDecimal
import java.util.Optional
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import net.impactdev.impactor.api.economy.accounts.Account
import net.kyori.adventure.key.Key

class EconomyService private constructor() {
    private val provider = CurrencyProvider(Currency(Key.key("impactor", "dollars")))
    private val accounts = ConcurrentHashMap<Pair<Key, UUID>, Account>()

    fun currencies() = provider

    fun account(currency: Currency, uuid: UUID): CompletableFuture<Account> =
        CompletableFuture.completedFuture(accounts.computeIfAbsent(currency.key() to uuid) { Account() })

    companion object {
        private var loaded: EconomyService? = null

        fun instance(): EconomyService = loaded ?: throw IllegalStateException("Impactor is not loaded")

        /** Stand-in only: what the server does when the Impactor mod is present. */
        fun load() {
            loaded = EconomyService()
        }
    }
}

class Currency(private val key: Key) {
    fun key() = key
}

class CurrencyProvider(private val primary: Currency) {
    fun primary() = primary

    fun currency(key: Key): Optional<Currency> = Optional.ofNullable(primary.takeIf { it.key() == key })
}

class EconomyTransaction(private val successful: Boolean) {
    fun successful() = successful
}
