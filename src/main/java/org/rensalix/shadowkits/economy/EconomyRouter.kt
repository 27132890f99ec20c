package org.rensalix.shadowkits.economy

import java.math.BigDecimal
import java.util.UUID

/**
 * Routes a purchase charge to the configured economy provider.
 *
 * Provider selection priority:
 *  - "impactor" / "beconomy"  ->  forced provider (fail if unavailable)
 *  - "auto" or blank           ->  Impactor, then BEconomy
 */
object EconomyRouter : EconomyBridge {

    /**
     * Unknown keys return null so the charge fails instead of falling back; "auto" behaves like a
     * blank key.
     */
    private fun pickForced(key: String): EconomyBridge? {
        return when (key.lowercase()) {
            "impactor" -> if (ImpactorEconomyHook.isAvailable()) ImpactorEconomyHook else null
            "auto" -> pickAuto()
            "beconomy" -> if (BEconomyHook.isAvailable()) BEconomyHook else null
            else -> null
        }
    }

    /**
     * Impactor wins when both providers are available.
     */
    private fun pickAuto(): EconomyBridge? = when {
        ImpactorEconomyHook.isAvailable() -> ImpactorEconomyHook
        BEconomyHook.isAvailable()        -> BEconomyHook
        else                              -> null
    }

    private fun pick(key: String?): EconomyBridge? =
        if (key.isNullOrBlank()) pickAuto() else pickForced(key)

    override fun isAvailable(): Boolean = pickAuto() != null

    /**
     * This overload ignores any provider setting and always uses the automatic order.
     */
    override fun charge(uuid: UUID, price: BigDecimal, currency: String): Boolean =
        pickAuto()?.charge(uuid, price, currency) ?: false

    /**
     * Routed charge that honours an explicit per-call [provider].
     */
    fun charge(uuid: UUID, price: BigDecimal, currency: String, provider: String?): Boolean =
        pick(provider)?.charge(uuid, price, currency) ?: false
}
