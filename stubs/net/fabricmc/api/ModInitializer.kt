// Stand-in: plain Fabric Loader ModInitializer, so the mod's entrypoint compiles and the console server can start it.
package net.fabricmc.api

interface ModInitializer {
    fun onInitialize()
}
