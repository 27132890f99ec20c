// Stand-in: a small working replacement for Brigadier's StringReader (own code, not Mojang's).
package com.mojang.brigadier

import com.mojang.brigadier.exceptions.CommandSyntaxException

class StringReader(val string: String) {
    var cursor = 0

    fun canRead(length: Int = 1): Boolean = cursor + length <= string.length

    fun peek(): Char = string[cursor]

    fun skip() {
        cursor++
    }

    fun getRemaining(): String = string.substring(cursor)

    fun readUnquotedString(): String {
        val start = cursor
        while (canRead() && isAllowedInUnquotedString(peek())) cursor++
        return string.substring(start, cursor)
    }

    fun readQuotedString(): String {
        val quote = peek()
        skip()
        val out = StringBuilder()
        var escaped = false
        while (canRead()) {
            val c = string[cursor++]
            when {
                // Any character after a backslash is kept; Brigadier allows only the quote or a
                // backslash there and throws otherwise.
                escaped -> { out.append(c); escaped = false }
                c == '\\' -> escaped = true
                c == quote -> return out.toString()
                else -> out.append(c)
            }
        }
        throw CommandSyntaxException("Unclosed quoted string", string, cursor)
    }

    fun readString(): String {
        if (canRead() && (peek() == '"' || peek() == '\'')) return readQuotedString()
        val word = readUnquotedString()
        // Brigadier returns the empty word here rather than throwing.
        if (word.isEmpty()) throw CommandSyntaxException("Expected string", string, cursor)
        return word
    }

    companion object {
        fun isAllowedInUnquotedString(c: Char): Boolean =
            c in '0'..'9' || c in 'A'..'Z' || c in 'a'..'z' || c == '_' || c == '-' || c == '.' || c == '+'
    }
}
