package org.rensalix.shadowkits.economy

import java.math.BigDecimal
import java.util.UUID

/**
 * Thin abstraction over an economy provider (Impactor, BEconomy, ...).
 */
interface EconomyBridge {

    /** True when this provider can be used at runtime (lazy detection). */
    fun isAvailable(): Boolean

    /**
     * Deducts [price] from [uuid]'s balance.
     *
     * @param currency currency hint, e.g. "impactor:coins". Providers
     *                 use it to pick a suitable currency.
     * @return true when the charge was successful.
     */
    fun charge(uuid: UUID, price: BigDecimal, currency: String): Boolean
}
