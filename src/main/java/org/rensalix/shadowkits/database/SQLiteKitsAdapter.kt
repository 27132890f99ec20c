/*
 * Keeps each player's kit cooldown expiry, kit claim count and first-join flag in a local SQLite
 * file, and decides kit claims against those values. connect opens the file and creates the three
 * tables. Every other public method first calls reconnectIfClosed, so a null or closed connection
 * gets a fresh connect before the query runs. tryConsumeKit reads the cooldown and, optionally,
 * the claim count, then writes both inside one transaction; the save, get and clear methods each
 * touch one table directly. Kit names are lowercased on every keyed read and write, so lookups
 * ignore case, while the bulk row readers return kit names as stored.
 */
package org.rensalix.shadowkits.database

import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.sql.SQLException
import java.time.Instant
import java.util.UUID
import org.rensalix.shadowkits.database.KitsDatabaseAdapter.ClaimDecision

class SQLiteKitsAdapter : KitsDatabaseAdapter {

    /**
     * One shared connection for all methods; it stays null until a connect call gets past
     * DriverManager, and each connect replaces it.
     */
    private var connection: Connection? = null

    override fun connect(): Boolean {
        return try {
            // Creates the parent directory of the database file, relative to the working
            // directory, before the driver opens it; existing directories are left as they are.
            File("config/shadowkits").mkdirs()
            val url = "jdbc:sqlite:config/shadowkits/shadowkits.db"
            connection = DriverManager.getConnection(url)
            // Runs on every connect, including reconnects; CREATE TABLE IF NOT EXISTS makes repeat
            // runs harmless.
            initTables()
            println("[ShadowKits] Connected to SQLite at $url")
            true
        } catch (e: SQLException) {
            // If table creation failed after the connection opened, closing it here lets
            // reconnectIfClosed see it as closed and retry on the next call.
            runCatching { connection?.close() }
            println("[ShadowKits] ❌ SQLite connection error: ${e.message}")
            false
        }
    }

    /**
     * Also returns true when there was never a connection. The field keeps the closed connection,
     * so any later data call reconnects.
     */
    override fun disconnect(): Boolean {
        return try {
            connection?.close()
            true
        } catch (e: SQLException) {
            false
        }
    }

    /**
     * Assumes connect has just set the connection. The primary keys allow one row per player and
     * kit (or per player), which the ON CONFLICT upserts below depend on.
     */
    private fun initTables() {
        connection!!.createStatement().use { st ->
            st.execute("""
                CREATE TABLE IF NOT EXISTS kit_cooldowns (
                  player_uuid TEXT NOT NULL,
                  kit_name    TEXT NOT NULL,
                  expires     INTEGER NOT NULL,
                  PRIMARY KEY (player_uuid, kit_name)
                );
                """)
            st.execute("""
                CREATE TABLE IF NOT EXISTS kit_claims (
                  player_uuid TEXT NOT NULL,
                  kit_name    TEXT NOT NULL,
                  claims      INTEGER NOT NULL,
                  PRIMARY KEY (player_uuid, kit_name)
                );
                """)
            st.execute("""
                CREATE TABLE IF NOT EXISTS first_join (
                    player_uuid TEXT NOT NULL,
                    done        INTEGER NOT NULL,
                    PRIMARY KEY (player_uuid)
                );
                """)
        }
    }

    /**
     * Worked example: with cooldownSeconds 60 at now 1000, newExpires is 1060. A call at 1030
     * reads 1060 > 1030 and is denied with COOLDOWN. A call at 1060 passes because the comparison
     * is strict. A negative cooldown is clamped to 0, so the stored expiry equals now.
     */
    override fun tryConsumeKit(
        playerId: UUID,
        kitName: String,
        cooldownSeconds: Long,
        useClaims: Boolean,
        maxClaims: Int
    ): ClaimDecision {
        reconnectIfClosed()
        // The reconnect may have failed and left no connection; in that case an ERROR decision is
        // returned instead of an exception.
        val conn = connection ?: return ClaimDecision.denied(ClaimDecision.Reason.ERROR, "No SQLite connection")
        val now = Instant.now().epochSecond
        val newExpires = now + cooldownSeconds.coerceAtLeast(0L)

        return try {
            // Check and update cooldown/claims within a single transaction
            val oldAutoCommit = conn.autoCommit
            // With auto-commit off, the reads and the two upserts commit or roll back together.
            // The saved mode is restored on each denial path.
            conn.autoCommit = false

            // 0 stands for "no row". Any current epoch second is greater, so a player who never
            // claimed is not blocked.
            var currentExpires = 0L
            conn.prepareStatement("SELECT expires FROM kit_cooldowns WHERE player_uuid = ? AND kit_name = ?").use { ps ->
                ps.setString(1, playerId.toString())
                ps.setString(2, kitName.lowercase())
                ps.executeQuery().use { rs ->
                    if (rs.next()) currentExpires = rs.getLong("expires")
                }
            }
            if (currentExpires > now) {
                conn.rollback()
                conn.autoCommit = oldAutoCommit
                return ClaimDecision.denied(ClaimDecision.Reason.COOLDOWN, "Cooldown active")
            }

            // A missing row counts as 0 claims. With maxClaims 3, stored counts 0, 1 and 2 are
            // allowed and 3 is denied; a maxClaims of 0 or less denies every claim.
            if (useClaims) {
                var claims = 0
                conn.prepareStatement("SELECT claims FROM kit_claims WHERE player_uuid = ? AND kit_name = ?").use { ps ->
                    ps.setString(1, playerId.toString())
                    ps.setString(2, kitName.lowercase())
                    ps.executeQuery().use { rs ->
                        if (rs.next()) claims = rs.getInt("claims")
                    }
                }
                if (claims >= maxClaims) {
                    conn.rollback()
                    conn.autoCommit = oldAutoCommit
                    return ClaimDecision.denied(ClaimDecision.Reason.MAX_CLAIMS, "Max claims reached")
                }
                // Writes the absolute value claims + 1 that was read above in the same
                // transaction, not an increment done in SQL.
                conn.prepareStatement("""
                    INSERT INTO kit_claims (player_uuid, kit_name, claims)
                    VALUES (?, ?, ?)
                    ON CONFLICT(player_uuid, kit_name)
                    DO UPDATE SET claims = excluded.claims;
                    """.trimIndent()).use { ps ->
                    ps.setString(1, playerId.toString())
                    ps.setString(2, kitName.lowercase())
                    ps.setInt(3, claims + 1)
                    ps.executeUpdate()
                }
            }

            // The cooldown row is written even when cooldownSeconds is 0, in which case it stores
            // the current second.
            conn.prepareStatement("""
                INSERT INTO kit_cooldowns (player_uuid, kit_name, expires)
                VALUES (?, ?, ?)
                ON CONFLICT(player_uuid, kit_name)
                DO UPDATE SET expires = excluded.expires;
                """.trimIndent()).use { ps ->
                ps.setString(1, playerId.toString())
                ps.setString(2, kitName.lowercase())
                ps.setLong(3, newExpires)
                ps.executeUpdate()
            }

            // Both upserts become visible together only here; any earlier SQLException lands in
            // the catch block before commit.
            conn.commit()
            conn.autoCommit = true
            ClaimDecision.allowed(newExpires)
        } catch (e: SQLException) {
            // Each recovery step has its own try, so a failing rollback still lets auto-commit be
            // reset, and neither failure replaces the ERROR decision.
            try { connection?.rollback() } catch (_: SQLException) {}
            try { connection?.autoCommit = true } catch (_: SQLException) {}
            ClaimDecision.denied(ClaimDecision.Reason.ERROR, "SQLite error: ${e.message}")
        }
    }

    /**
     * Overwrites the expiry unconditionally, with no cooldown or claim check. If the reconnect
     * failed, the !! throws.
     */
    override fun saveCooldown(playerId: UUID, kitName: String, expiresAt: Long) {
        reconnectIfClosed()
        connection!!.prepareStatement("""
            INSERT INTO kit_cooldowns (player_uuid, kit_name, expires)
            VALUES (?, ?, ?)
            ON CONFLICT(player_uuid, kit_name)
            DO UPDATE SET expires = excluded.expires;
            """).use { ps ->
            ps.setString(1, playerId.toString())
            ps.setString(2, kitName.lowercase())
            ps.setLong(3, expiresAt)
            ps.executeUpdate()
        }
    }

    /**
     * Returns 0 when no row exists, which callers comparing against the current second treat the
     * same as an expired cooldown.
     */
    override fun getCooldown(playerId: UUID, kitName: String): Long {
        reconnectIfClosed()
        return connection!!.prepareStatement("""
            SELECT expires FROM kit_cooldowns
            WHERE player_uuid = ? AND kit_name = ?;
            """).use { ps ->
            ps.setString(1, playerId.toString())
            ps.setString(2, kitName.lowercase())
            ps.executeQuery().use { rs -> if (rs.next()) rs.getLong("expires") else 0L }
        }
    }

    /**
     * After the delete, getCooldown returns 0 and tryConsumeKit no longer sees a cooldown for this
     * kit.
     */
    override fun clearCooldown(playerId: UUID, kitName: String) {
        reconnectIfClosed()
        connection!!.prepareStatement("DELETE FROM kit_cooldowns WHERE player_uuid = ? AND kit_name = ?;")
            .use { ps ->
                ps.setString(1, playerId.toString())
                ps.setString(2, kitName.lowercase())
                ps.executeUpdate()
            }
    }

    /**
     * Sets the absolute count with no bounds check; tryConsumeKit then compares this value to
     * maxClaims.
     */
    override fun saveClaims(playerId: UUID, kitName: String, claims: Int) {
        reconnectIfClosed()
        connection!!.prepareStatement("""
            INSERT INTO kit_claims (player_uuid, kit_name, claims)
            VALUES (?, ?, ?)
            ON CONFLICT(player_uuid, kit_name)
            DO UPDATE SET claims = excluded.claims;
            """).use { ps ->
            ps.setString(1, playerId.toString())
            ps.setString(2, kitName.lowercase())
            ps.setInt(3, claims)
            ps.executeUpdate()
        }
    }

    /**
     * A missing row reads as 0 claims, matching how tryConsumeKit treats it.
     */
    override fun getClaims(playerId: UUID, kitName: String): Int {
        reconnectIfClosed()
        return connection!!.prepareStatement("""
            SELECT claims FROM kit_claims
            WHERE player_uuid = ? AND kit_name = ?;
            """).use { ps ->
            ps.setString(1, playerId.toString())
            ps.setString(2, kitName.lowercase())
            ps.executeQuery().use { rs -> if (rs.next()) rs.getInt("claims") else 0 }
        }
    }

    override fun clearClaims(playerId: UUID, kitName: String) {
        reconnectIfClosed()
        connection!!.prepareStatement("DELETE FROM kit_claims WHERE player_uuid = ? AND kit_name = ?;")
            .use { ps ->
                ps.setString(1, playerId.toString())
                ps.setString(2, kitName.lowercase())
                ps.executeUpdate()
            }
    }

    /**
     * Returns every row, including cooldowns that have already expired. UUID.fromString throws if
     * a stored player_uuid is not valid UUID text.
     */
    override fun allCooldownRows(): List<Triple<UUID, String, Long>> {
        reconnectIfClosed()
        val out = mutableListOf<Triple<UUID, String, Long>>()
        connection!!.prepareStatement("SELECT * FROM kit_cooldowns").use { ps ->
            ps.executeQuery().use { rs ->
                while (rs.next()) {
                    val uuid = UUID.fromString(rs.getString("player_uuid"))
                    val kit = rs.getString("kit_name")
                    val exp = rs.getLong("expires")
                    out += Triple(uuid, kit, exp)
                }
            }
        }
        return out
    }

    /**
     * Same scan as allCooldownRows, over the claim counts.
     */
    override fun allClaimRows(): List<Triple<UUID, String, Int>> {
        reconnectIfClosed()
        val out = mutableListOf<Triple<UUID, String, Int>>()
        connection!!.prepareStatement("SELECT * FROM kit_claims").use { ps ->
            ps.executeQuery().use { rs ->
                while (rs.next()) {
                    val uuid = UUID.fromString(rs.getString("player_uuid"))
                    val kit = rs.getString("kit_name")
                    val c = rs.getInt("claims")
                    out += Triple(uuid, kit, c)
                }
            }
        }
        return out
    }

    /**
     * SQLite has no boolean column here, so the flag is stored as the integer 1 or 0.
     */
    override fun setFirstJoinDone(playerId: UUID, done: Boolean) {
        reconnectIfClosed()
        connection!!.prepareStatement("""
            INSERT INTO first_join (player_uuid, done)
            VALUES (?, ?)
            ON CONFLICT(player_uuid) DO UPDATE SET done = excluded.done;
            """.trimIndent()).use { ps ->
            ps.setString(1, playerId.toString())
            ps.setInt(2, if (done) 1 else 0)
            ps.executeUpdate()
        }
    }

    /**
     * A player with no row reads as false, the same as an explicit 0.
     */
    override fun isFirstJoinDone(playerId: UUID): Boolean {
        reconnectIfClosed()
        return connection!!.prepareStatement("SELECT done FROM first_join WHERE player_uuid = ?")
            .use { ps ->
                ps.setString(1, playerId.toString())
                ps.executeQuery().use { rs -> if (rs.next()) rs.getInt("done") != 0 else false }
            }
    }

    /**
     * Any nonzero stored value maps to true, matching isFirstJoinDone.
     */
    override fun allFirstJoinRows(): List<Pair<UUID, Boolean>> {
        reconnectIfClosed()
        val out = mutableListOf<Pair<UUID, Boolean>>()
        connection!!.prepareStatement("SELECT player_uuid, done FROM first_join").use { ps ->
            ps.executeQuery().use { rs ->
                while (rs.next()) out += UUID.fromString(rs.getString("player_uuid")) to (rs.getInt("done") != 0)
            }
        }
        return out
    }

    /**
     * If connect fails, the field stays null or closed. Callers that use !! then throw a
     * NullPointerException, or an SQLException from the closed connection.
     */
    private fun reconnectIfClosed() {
        val c = connection
        if (c == null || c.isClosed) connect()
    }
}
