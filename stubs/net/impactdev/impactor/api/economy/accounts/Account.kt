// Stand-in: a small working replacement for Impactor's Account (own code, not Impactor's).
package net.impactdev.impactor.api.economy.accounts

import java.math.BigDecimal
import net.impactdev.impactor.api.economy.EconomyTransaction

/**
 * Impactor's Account also offers deposit and transfer, which this stub lacks.
 */
class Account {
    private var balance = BigDecimal.ZERO

    @Synchronized
    fun balance(): BigDecimal = balance

    @Synchronized
    fun set(amount: BigDecimal): EconomyTransaction {
        balance = amount
        return EconomyTransaction(true)
    }

    @Synchronized
    fun withdraw(amount: BigDecimal): EconomyTransaction {
        if (balance < amount) return EconomyTransaction(false)
        balance -= amount
        return EconomyTransaction(true)
    }
}
