package org.rensalix.shadowkits.database

import java.util.UUID

/**
 * Abstraction over a persistence backend for ShadowKits.
 * All cooldown / claim / first-join bookkeeping goes through this interface,
 * allowing the plugin to choose between JSON and SQL at runtime.
 */
interface KitsDatabaseAdapter {

    // ── Connection lifecycle ──────────────────────────────────────────────
    fun connect(): Boolean
    fun disconnect(): Boolean

    // ── Cooldowns ─────────────────────────────────────────────────────────
    fun saveCooldown(playerId: UUID, kitName: String, expiresAt: Long)
    fun getCooldown(playerId: UUID, kitName: String): Long
    fun clearCooldown(playerId: UUID, kitName: String)

    // ── Claims ────────────────────────────────────────────────────────────
    fun saveClaims(playerId: UUID, kitName: String, claims: Int)
    fun getClaims(playerId: UUID, kitName: String): Int
    fun clearClaims(playerId: UUID, kitName: String)

    // ── Bulk reads ────────────────────────────────────────────────────────
    /** Returns all cooldown rows as (playerId, kitName, expiresAt). */
    fun allCooldownRows(): List<Triple<UUID, String, Long>>

    /** Returns all claim rows as (playerId, kitName, claims). */
    fun allClaimRows(): List<Triple<UUID, String, Int>>

    // ── First-join ────────────────────────────────────────────────────────
    fun setFirstJoinDone(playerId: UUID, done: Boolean)
    fun isFirstJoinDone(playerId: UUID): Boolean
    fun allFirstJoinRows(): List<Pair<UUID, Boolean>>

    // ── Claim-or-cooldown ─────────────────────────────────────────────────
    sealed class ClaimDecision {
        data class Allowed(val newExpiresAt: Long) : ClaimDecision()
        data class Denied(val reason: Reason, val message: String? = null) : ClaimDecision()

        // Denial reasons; callers can switch on these instead of the message, which may be null.
        enum class Reason { COOLDOWN, MAX_CLAIMS, ERROR }

        // Shorthand factories returning the same objects as the constructors; msg defaults to
        // null.
        companion object {
            fun allowed(newExp: Long) = Allowed(newExp)
            fun denied(reason: Reason, msg: String? = null) = Denied(reason, msg)
        }
    }

    /**
     * Decides whether a kit claim may proceed. Allowed carries the new cooldown expiry; Denied
     * names the blocking limit in Reason, with an optional message.
     */
    fun tryConsumeKit(
        playerId: UUID,
        kitName: String,
        cooldownSeconds: Long,
        useClaims: Boolean,
        maxClaims: Int
    ): ClaimDecision
}
