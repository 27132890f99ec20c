// Stand-in: a small working replacement for Brigadier's Message (own code, not Mojang's).
package com.mojang.brigadier

interface Message {
    val string: String
}
