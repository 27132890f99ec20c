// Stand-in: a small working replacement for Brigadier's command tree (own code, not Mojang's).
package com.mojang.brigadier.tree

import com.mojang.brigadier.Command
import com.mojang.brigadier.StringReader
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException
import com.mojang.brigadier.suggestion.SuggestionProvider
import com.mojang.brigadier.suggestion.Suggestions
import com.mojang.brigadier.suggestion.SuggestionsBuilder
import java.util.concurrent.CompletableFuture
import java.util.function.Predicate

abstract class CommandNode<S>(var command: Command<S>?, val requirement: Predicate<S>) {
    private val childMap = LinkedHashMap<String, CommandNode<S>>()

    abstract val name: String

    val children: Collection<CommandNode<S>> get() = childMap.values

    fun canUse(source: S): Boolean = requirement.test(source)

    fun getChild(name: String): CommandNode<S>? = childMap[name]

    /** A child registered again under the same name merges into the node already there. */
    fun addChild(node: CommandNode<S>) {
        val child = childMap[node.name]
        if (child == null) {
            childMap[node.name] = node
            return
        }
        if (node.command != null) child.command = node.command
        node.children.forEach { child.addChild(it) }
    }

    /** Reads this node's token at the reader's cursor into [arguments]; false when it does not match. */
    abstract fun parse(reader: StringReader, arguments: MutableMap<String, Any>): Boolean

    abstract fun listSuggestions(context: CommandContext<S>, builder: SuggestionsBuilder): CompletableFuture<Suggestions>
}

class RootCommandNode<S> : CommandNode<S>(null, Predicate { true }) {
    override val name = ""

    override fun parse(reader: StringReader, arguments: MutableMap<String, Any>) = true

    override fun listSuggestions(context: CommandContext<S>, builder: SuggestionsBuilder) = Suggestions.empty()
}

class LiteralCommandNode<S>(val literal: String, command: Command<S>?, requirement: Predicate<S>) :
    CommandNode<S>(command, requirement) {
    override val name get() = literal

    override fun parse(reader: StringReader, arguments: MutableMap<String, Any>): Boolean {
        val end = reader.cursor + literal.length
        if (!reader.string.startsWith(literal, reader.cursor)) return false
        if (end < reader.string.length && reader.string[end] != ' ') return false
        reader.cursor = end
        return true
    }

    override fun listSuggestions(context: CommandContext<S>, builder: SuggestionsBuilder): CompletableFuture<Suggestions> {
        if (literal.startsWith(builder.remaining, ignoreCase = true)) builder.suggest(literal)
        return builder.buildFuture()
    }
}

class ArgumentCommandNode<S, T>(
    override val name: String,
    val type: ArgumentType<T>,
    command: Command<S>?,
    requirement: Predicate<S>,
    val customSuggestions: SuggestionProvider<S>?
) : CommandNode<S>(command, requirement) {
    override fun parse(reader: StringReader, arguments: MutableMap<String, Any>): Boolean {
        val start = reader.cursor
        try {
            // A parse error becomes false here; Brigadier's argument node throws it on to the
            // dispatcher.
            val value = type.parse(reader) as Any
            if (!reader.canRead() || reader.peek() == ' ') {
                arguments[name] = value
                return true
            }
        } catch (_: CommandSyntaxException) {
        }
        reader.cursor = start
        return false
    }

    /**
     * Without custom suggestions this gives none; Brigadier falls back to the argument type's own
     * suggestions.
     */
    override fun listSuggestions(context: CommandContext<S>, builder: SuggestionsBuilder): CompletableFuture<Suggestions> =
        customSuggestions?.getSuggestions(context, builder) ?: Suggestions.empty()
}
