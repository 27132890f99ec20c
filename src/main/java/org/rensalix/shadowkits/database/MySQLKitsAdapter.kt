/*
 * Keeps per-player kit cooldown expiries, kit claim counts and first-join flags in three MySQL
 * tables, all through one shared JDBC connection. connect opens that connection and creates the
 * tables. Every other method reopens it first if it is null or closed, then runs its SQL.
 * tryConsumeKit is the one transactional path: it locks and checks the cooldown row, optionally
 * checks and increments the claims row, then writes the new expiry and commits. Every method
 * lowercases kit names before binding them, so the stored keys ignore case.
 */
package org.rensalix.shadowkits.database

import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.time.Instant
import java.util.UUID
import org.rensalix.shadowkits.database.KitsDatabaseAdapter.ClaimDecision

import org.rensalix.shadowkits.config.KitsConfig

/**
 * Times are epoch seconds, as tryConsumeKit computes them from Instant.now().epochSecond.
 */
class MySQLKitsAdapter(private val config: KitsConfig.DatabaseConfig) : KitsDatabaseAdapter {

    /**
     * The connection is shared by every method and stays null until a connect attempt assigns it.
     */
    private var connection: Connection? = null

    override fun connect(): Boolean {
        return try {
            // The autoReconnect options are passed to the driver in the URL, in addition to the
            // manual reopen done by reconnectIfClosed.
            val url = "jdbc:mysql://${config.mysql.host}:${config.mysql.port}/${config.mysql.database}" +
                    "?autoReconnect=true&autoReconnectForPools=true"
            connection = DriverManager.getConnection(url, config.mysql.username, config.mysql.password)
            // Table creation runs inside the same try, so an SQLException there also closes the
            // new connection and makes connect return false.
            initialiseTables()
            println("[ShadowKits] ✅ Connected to MySQL @ $url")
            true
        } catch (ex: SQLException) {
            // runCatching swallows any close failure, so the original connection error is the one
            // printed.
            runCatching { connection?.close() }
            println("[ShadowKits] ❌ MySQL connection failed: ${ex.message}")
            false
        }
    }

    /**
     * This returns true when no connection was ever opened. The field is not cleared, so a later
     * call sees isClosed and reopens.
     */
    override fun disconnect(): Boolean = try {
        connection?.close()
        true
    } catch (e: SQLException) {
        false
    }

    /**
     * CREATE TABLE IF NOT EXISTS lets this run on every connect. The composite primary keys are
     * what the ON DUPLICATE KEY upserts below match on.
     */
    private fun initialiseTables() {
        reconnectIfClosed()
        val conn = connection!!
        conn.createStatement().use { st ->
            st.execute(
                """
                CREATE TABLE IF NOT EXISTS kit_cooldowns (
                    player_uuid VARCHAR(36) NOT NULL,
                    kit_name    VARCHAR(255) NOT NULL,
                    expires_at  BIGINT       NOT NULL,
                    PRIMARY KEY (player_uuid, kit_name)
                )
                """
            )
            st.execute(
                """
                CREATE TABLE IF NOT EXISTS kit_claims (
                    player_uuid VARCHAR(36) NOT NULL,
                    kit_name    VARCHAR(255) NOT NULL,
                    claims      INT          NOT NULL,
                    PRIMARY KEY (player_uuid, kit_name)
                )
                """
            )
            st.execute(
                """
                CREATE TABLE IF NOT EXISTS first_join (
                    player_uuid VARCHAR(36) NOT NULL,
                    done        TINYINT(1)  NOT NULL,
                    PRIMARY KEY (player_uuid)
                )
                """
            )
        }
    }


    override fun tryConsumeKit(
        playerId: UUID,
        kitName: String,
        cooldownSeconds: Long,
        useClaims: Boolean,
        maxClaims: Int
    ): ClaimDecision {
        reconnectIfClosed()
        // An unavailable connection becomes an ERROR decision instead of an exception.
        val conn = connection ?: return ClaimDecision.denied(ClaimDecision.Reason.ERROR, "No MySQL connection")

        val now = Instant.now().epochSecond
        // A negative cooldown is clamped to 0. For example, at now=1000 a cooldown of 60 gives
        // 1060, while -5 gives 1000.
        val newExp = now + cooldownSeconds.coerceAtLeast(0)

        // The previous mode and isolation level are saved because the shared connection is used in
        // auto-commit by the other methods, and finally restores them.
        val prevAuto = conn.autoCommit
        val prevIso  = conn.transactionIsolation
        try {
            conn.autoCommit = false
            conn.transactionIsolation = Connection.TRANSACTION_READ_COMMITTED
            // 1) lock the cooldown row and check it
            var currentExp: Long? = null
            // FOR UPDATE holds the row lock until commit or rollback. A concurrent call for the
            // same player and kit therefore waits instead of reading the same expiry.
            conn.prepareStatement("SELECT expires_at FROM kit_cooldowns WHERE player_uuid=? AND kit_name=? FOR UPDATE")
                .use { ps ->
                    ps.setString(1, playerId.toString()); ps.setString(2, kitName.lowercase())
                    ps.executeQuery().use { rs -> if (rs.next()) currentExp = rs.getLong(1) }
                }
            // Only an expiry strictly after now blocks. At now=1060 a stored 1060 is allowed, and
            // a stored 1061 is denied.
            if (currentExp != null && currentExp > now) {
                conn.rollback()
                return ClaimDecision.denied(ClaimDecision.Reason.COOLDOWN, "Cooldown active")
            }
            // When useClaims is false, the claims table is neither read nor written, and only the
            // cooldown is refreshed.
            if (useClaims) {
                // 2) read claim row for update
                var curClaims = 0
                conn.prepareStatement("SELECT claims FROM kit_claims WHERE player_uuid=? AND kit_name=? FOR UPDATE")
                    .use { ps -> ps.setString(1, playerId.toString()); ps.setString(2, kitName.lowercase()); ps.executeQuery().use { rs -> if (rs.next()) curClaims = rs.getInt(1) } }
                // A missing row counts as 0. With maxClaims=3, stored counts 0, 1 and 2 pass and 3
                // is denied; a maxClaims of 0 or less always denies. A passing call inserts 1 for
                // a new row or adds 1 to an existing one.
                if (curClaims >= maxClaims) {
                    conn.rollback()
                    return ClaimDecision.denied(ClaimDecision.Reason.MAX_CLAIMS, "Max claims reached")
                }
                // 2b) increment claims atomically
                conn.prepareStatement(
                    "INSERT INTO kit_claims (player_uuid, kit_name, claims)\n" +
                            "VALUES (?, ?, 1)\n" +
                            "ON DUPLICATE KEY UPDATE claims = claims + 1"
                ).use { ps ->
                    ps.setString(1, playerId.toString()); ps.setString(2, kitName.lowercase()); ps.executeUpdate()
                }
            }
            // 3) set/refresh cooldown
            conn.prepareStatement(
                "INSERT INTO kit_cooldowns (player_uuid, kit_name, expires_at)\n" +
                        "VALUES (?, ?, ?)\n" +
                        "ON DUPLICATE KEY UPDATE expires_at = VALUES(expires_at)"
            ).use { ps ->
                ps.setString(1, playerId.toString()); ps.setString(2, kitName.lowercase()); ps.setLong(3, newExp); ps.executeUpdate()
            }
            // Both upserts become visible together. Any SQLException before this point rolls both
            // back.
            conn.commit()
            return ClaimDecision.allowed(newExp)
        } catch (ex: SQLException) {
            // A rollback failure is ignored so that the original error message is returned.
            try { conn.rollback() } catch (_: SQLException) {}
            println("[ShadowKits] ❌ tryConsumeKit error: ${ex.message}")
            return ClaimDecision.denied(ClaimDecision.Reason.ERROR, ex.message)
        } finally {
            // This runs on every exit, including the early denial returns after rollback.
            try {
                conn.autoCommit = prevAuto
                conn.transactionIsolation = prevIso
            } catch (_: SQLException) {}
        }
    }

    /**
     * This is a plain auto-commit upsert with no lock. expiresAt is stored as given, and it is
     * bound twice because the UPDATE clause has its own placeholder.
     */
    override fun saveCooldown(playerId: UUID, kitName: String, expiresAt: Long) {
        reconnectIfClosed()
        connection!!.prepareStatement(
            """
        INSERT INTO kit_cooldowns (player_uuid, kit_name, expires_at)
        VALUES (?, ?, ?)
        ON DUPLICATE KEY UPDATE expires_at = ?
        """
        ).use { ps ->
            ps.setString(1, playerId.toString())
            ps.setString(2, kitName.lowercase())
            ps.setLong(3, expiresAt)
            ps.setLong(4, expiresAt)
            ps.executeUpdate()
        }
    }

    /**
     * This returns 0 when no row exists. An expiry already in the past is returned as stored,
     * because nothing here deletes expired rows.
     */
    override fun getCooldown(playerId: UUID, kitName: String): Long {
        // Reopen the connection if it was closed
        if (connection == null || connection!!.isClosed) connect()

        connection!!.prepareStatement(
            "SELECT expires_at FROM kit_cooldowns " +
                    "WHERE player_uuid = ? AND kit_name = ?"
        ).use { ps ->
            ps.setString(1, playerId.toString())
            ps.setString(2, kitName.lowercase())
            ps.executeQuery().use { rs ->
                return if (rs.next()) rs.getLong("expires_at") else 0L
            }
        }
    }

    /**
     * Deleting the row makes tryConsumeKit's locked select find nothing, so the cooldown check
     * passes. Deleting a missing row is a no-op.
     */
    override fun clearCooldown(playerId: UUID, kitName: String) {
        if (connection == null || connection!!.isClosed) connect()

        connection!!.prepareStatement(
            "DELETE FROM kit_cooldowns " +
                    "WHERE player_uuid = ? AND kit_name = ?"
        ).use { ps ->
            ps.setString(1, playerId.toString())
            ps.setString(2, kitName.lowercase())
            ps.executeUpdate()
        }
    }

    /**
     * The count is overwritten with the absolute value, unlike the +1 increment in tryConsumeKit.
     */
    override fun saveClaims(playerId: UUID, kitName: String, claims: Int) {
        // 1) lazily open or reopen the JDBC connection
        if (connection == null || connection!!.isClosed) connect()

        // 2) main UPSERT – use the current connection property
        connection!!.prepareStatement(
            """
            INSERT INTO kit_claims (player_uuid, kit_name, claims) VALUES (?, ?, ?)
            ON DUPLICATE KEY UPDATE claims = ?
            """
        ).use { ps ->
            ps.setString(1, playerId.toString())
            ps.setString(2, kitName.lowercase())
            ps.setInt   (3, claims)
            ps.setInt   (4, claims)
            ps.executeUpdate()
        }
    }

    /**
     * A missing row reads as 0, the same default tryConsumeKit uses.
     */
    override fun getClaims(playerId: UUID, kitName: String): Int {
        if (connection == null || connection!!.isClosed) connect()

        connection!!.prepareStatement(
            "SELECT claims FROM kit_claims " +
                    "WHERE player_uuid = ? AND kit_name = ?"
        ).use { ps ->
            ps.setString(1, playerId.toString())
            ps.setString(2, kitName.lowercase())
            ps.executeQuery().use { rs ->
                return if (rs.next()) rs.getInt("claims") else 0
            }
        }
    }

    /**
     * After deletion, the next tryConsumeKit that uses claims inserts the row again with 1.
     */
    override fun clearClaims(playerId: UUID, kitName: String) {
        if (connection == null || connection!!.isClosed) connect()

        connection!!.prepareStatement(
            "DELETE FROM kit_claims " +
                    "WHERE player_uuid = ? AND kit_name = ?"
        ).use { ps ->
            ps.setString(1, playerId.toString())
            ps.setString(2, kitName.lowercase())
            ps.executeUpdate()
        }
    }

    /**
     * The whole table is loaded into memory. Kit names come back as stored, lowercase when written
     * here. UUID.fromString throws on a player_uuid that is not a UUID.
     */
    override fun allCooldownRows(): List<Triple<UUID,String,Long>> {
        val list = mutableListOf<Triple<UUID,String,Long>>()
        reconnectIfClosed()
        connection!!.createStatement().use { st ->
            st.executeQuery("SELECT player_uuid, kit_name, expires_at FROM kit_cooldowns")
                .use { rs -> while (rs.next()) list += Triple(
                    UUID.fromString(rs.getString("player_uuid")), rs.getString("kit_name"), rs.getLong("expires_at")
                ) }
        }
        return list
    }

    /**
     * This mirrors allCooldownRows for the claims table, returning counts as stored.
     */
    override fun allClaimRows(): List<Triple<UUID,String,Int>> {
        val list = mutableListOf<Triple<UUID,String,Int>>()
        reconnectIfClosed()
        connection!!.createStatement().use { st ->
            st.executeQuery("SELECT player_uuid, kit_name, claims FROM kit_claims")
                .use { rs -> while (rs.next()) list += Triple(
                    UUID.fromString(rs.getString("player_uuid")), rs.getString("kit_name"), rs.getInt("claims")
                ) }
        }
        return list
    }

    /**
     * VALUES(done) in the update clause reuses the inserted flag, so only one boolean parameter is
     * bound.
     */
    override fun setFirstJoinDone(playerId: UUID, done: Boolean) {
        reconnectIfClosed()
        connection!!.prepareStatement(
            """
        INSERT INTO first_join (player_uuid, done)
        VALUES (?, ?)
        ON DUPLICATE KEY UPDATE done = VALUES(done)
        """.trimIndent()
        ).use { ps ->
            ps.setString(1, playerId.toString()); ps.setBoolean(2, done); ps.executeUpdate()
        }
    }

    /**
     * A player with no row reads as not done.
     */
    override fun isFirstJoinDone(playerId: UUID): Boolean {
        reconnectIfClosed()
        connection!!.prepareStatement("SELECT done FROM first_join WHERE player_uuid = ?")
            .use { ps ->
                ps.setString(1, playerId.toString())
                ps.executeQuery().use { rs -> return if (rs.next()) rs.getBoolean("done") else false }
            }
    }

    /**
     * Each row becomes a pair of parsed UUID and flag, with the same UUID parsing rule as the
     * other bulk reads.
     */
    override fun allFirstJoinRows(): List<Pair<UUID,Boolean>> {
        reconnectIfClosed()
        val list = mutableListOf<Pair<UUID,Boolean>>()
        connection!!.createStatement().use { st ->
            st.executeQuery("SELECT player_uuid, done FROM first_join")
                .use { rs -> while (rs.next()) list += UUID.fromString(rs.getString("player_uuid")) to rs.getBoolean("done") }
        }
        return list
    }

    /**
     * connect's Boolean result is not checked here, so callers go on with whatever the field holds
     * afterwards.
     */
    private fun reconnectIfClosed() {
        if (connection == null || connection!!.isClosed) connect()
    }
}
