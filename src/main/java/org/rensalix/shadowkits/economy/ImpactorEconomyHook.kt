package org.rensalix.shadowkits.economy

import net.impactdev.impactor.api.economy.EconomyService
import net.impactdev.impactor.api.economy.accounts.Account
import net.kyori.adventure.key.Key
import java.math.BigDecimal
import java.util.UUID

/**
 * Bridge to Impactor.
 *
 * Detection is lazy via [EconomyService.instance]; when it fails the
 * provider is treated as unavailable.
 */
object ImpactorEconomyHook : EconomyBridge {

    private fun service(): EconomyService? =
        runCatching { EconomyService.instance() }.getOrNull()

    override fun isAvailable(): Boolean = service() != null

    override fun charge(uuid: UUID, price: BigDecimal, currency: String): Boolean {
        val svc = service() ?: return false

        // Resolve which currency to charge in, defaulting to the primary one
        val provider = svc.currencies()
        // A bare name gets the impactor namespace: "coins" becomes "impactor:coins"; namespaced
        // keys pass through.
        val currencyKey: Key = Key.key(if (currency.contains(':')) currency else "impactor:$currency")
        // An unknown currency is charged in the primary currency rather than failing.
        val resolved = provider.currency(currencyKey).orElse(provider.primary())

        // Fetch account synchronously
        val account: Account = runCatching { svc.account(resolved, uuid).join() }.getOrNull() ?: return false

        // Withdraw synchronously and inspect the transaction
        val tx = account.withdraw(price)
        // No separate funds check here; success depends only on the withdrawal transaction result.
        return tx.successful()
    }
}
