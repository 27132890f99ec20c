// Stand-in: a small working replacement for Brigadier's suggestions (own code, not Mojang's).
package com.mojang.brigadier.suggestion

import com.mojang.brigadier.context.CommandContext
import java.util.concurrent.CompletableFuture

class Suggestions(val list: List<String>) {
    companion object {
        fun empty(): CompletableFuture<Suggestions> = CompletableFuture.completedFuture(Suggestions(emptyList()))
    }
}

/** Collects suggestions for the text of [input] from [start] on (the argument under the cursor). */
class SuggestionsBuilder(val input: String, val start: Int) {
    private val result = mutableListOf<String>()

    val remaining: String get() = input.substring(start)

    fun suggest(text: String): SuggestionsBuilder {
        result.add(text)
        return this
    }

    fun build(): Suggestions = Suggestions(result.toList())

    fun buildFuture(): CompletableFuture<Suggestions> = CompletableFuture.completedFuture(build())
}

fun interface SuggestionProvider<S> {
    fun getSuggestions(context: CommandContext<S>, builder: SuggestionsBuilder): CompletableFuture<Suggestions>
}
