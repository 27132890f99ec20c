// Stand-in: a small working replacement for Brigadier's CommandDispatcher (own code, not Mojang's).
package com.mojang.brigadier

import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException
import com.mojang.brigadier.suggestion.Suggestions
import com.mojang.brigadier.suggestion.SuggestionsBuilder
import com.mojang.brigadier.tree.CommandNode
import com.mojang.brigadier.tree.LiteralCommandNode
import com.mojang.brigadier.tree.RootCommandNode
import java.util.concurrent.CompletableFuture

class CommandDispatcher<S> {
    val root = RootCommandNode<S>()
    private var furthest = 0

    /** A literal registered again merges into the node already there. */
    @Suppress("UNCHECKED_CAST")
    fun register(command: LiteralArgumentBuilder<S>): LiteralCommandNode<S> {
        root.addChild(command.build())
        // Returns the node kept in the tree, which after a merge is the earlier one; Brigadier
        // returns the newly built node.
        return root.getChild(command.literal) as LiteralCommandNode<S>
    }

    fun execute(input: String, source: S): Int {
        val reader = StringReader(input)
        val arguments = mutableMapOf<String, Any>()
        furthest = 0
        val node = parseNodes(root, reader, source, arguments)
        val command = node?.command ?: throw CommandSyntaxException("Unknown or incomplete command", input, maxOf(furthest, reader.cursor))
        return command.run(CommandContext(source, input, arguments))
    }

    /** Suggestions for the argument under the cursor, the cursor being at the end of [input]. */
    fun getCompletionSuggestions(input: String, source: S): CompletableFuture<Suggestions> {
        val start = input.lastIndexOf(' ') + 1
        val arguments = mutableMapOf<String, Any>()
        val reader = StringReader(input.substring(0, maxOf(0, start - 1)))
        val node = parseNodes(root, reader, source, arguments) ?: return Suggestions.empty()
        val context = CommandContext(source, input, arguments)
        val found = node.children.filter { it.canUse(source) }
            .map { it.listSuggestions(context, SuggestionsBuilder(input, start)).get().list }
        return CompletableFuture.completedFuture(Suggestions(found.flatten().distinct()))
    }

    /** Walks the tree along the input; the node where the input ends exactly, or null. */
    private fun parseNodes(node: CommandNode<S>, reader: StringReader, source: S, arguments: MutableMap<String, Any>): CommandNode<S>? {
        if (!reader.canRead()) return node
        if (node !== root) {
            if (reader.peek() != ' ') return null
            reader.skip()
        }
        val start = reader.cursor
        furthest = maxOf(furthest, start)
        // The first child in registration order that leads to a full match wins. Brigadier instead
        // tries only the literal whose text matches, if there is one, else the arguments, and
        // keeps the best parse.
        for (child in node.children) {
            if (!child.canUse(source)) continue
            val branch = LinkedHashMap(arguments)
            if (child.parse(reader, branch)) {
                val end = parseNodes(child, reader, source, branch)
                if (end != null) {
                    arguments.putAll(branch)
                    return end
                }
            }
            reader.cursor = start
        }
        return null
    }
}
