package org.rensalix.shadowkits.database

import org.rensalix.shadowkits.config.KitsConfig
import org.rensalix.shadowkits.kits.KitManager

/**
 * Lifecycle manager for the optional database backend.
 *
 * Call [initialize] during plugin enable, [getAdapter] to obtain
 * the adapter (or null), and [isUsingDatabase] to know whether to use
 * DB for persistence reads.
 */
object KitsDatabaseManager {

    private var adapter: KitsDatabaseAdapter? = null
    private var databaseAvailable = false
    private var lastType: String? = null
    private var lastEnabled = false

    /**
     * Reads the `database` section of the config and connects.
     * Returns true on success, false if DB is disabled or connection fails.
     */
    fun initialize(): Boolean {
        val dbCfg = KitsConfig.config.database
        // Lowercased so the type match below ignores case, e.g. "SQLite" selects the SQLite
        // adapter.
        lastType = dbCfg.type.lowercase()
        lastEnabled = dbCfg.enabled

        if (!lastEnabled) {
            println("[ShadowKits] Database disabled in config – using JSON storage")
            return false
        }

        // An unsupported type leaves adapter null, so the connect step below yields false and JSON
        // storage is used.
        adapter = when (lastType) {
            "sqlite" -> SQLiteKitsAdapter()
            "mysql"  -> MySQLKitsAdapter(dbCfg)
            else     -> {
                println("[ShadowKits] ❌ Unsupported DB type: ${dbCfg.type}")
                null
            }
        }

        databaseAvailable = adapter?.connect() ?: false
        if (databaseAvailable) {
            println("[ShadowKits] ✅ Connected to ${dbCfg.type} database")
            // Player data is loaded only after a successful connect, so it comes from the
            // database.
            KitManager.loadAllPlayerData()
        } else {
            println("[ShadowKits] ❌ DB connection failed – falling back to JSON")
            // Dropped on failure so shutdown does not try to disconnect a connection that never
            // opened.
            adapter = null
        }
        return databaseAvailable
    }

    /** The active adapter, or null when using JSON. */
    fun getAdapter(): KitsDatabaseAdapter? =
        if (databaseAvailable) adapter else null

    /** True when the plugin should use DB for persistence. */
    fun isUsingDatabase(): Boolean = databaseAvailable

    /** Disconnect and release resources. Safe to call more than once. */
    fun shutdown() {
        adapter?.disconnect()
        adapter = null
        databaseAvailable = false
        println("[ShadowKits] Database connection closed.")
    }
}
