// Stand-in: a small working replacement for Brigadier's argument builders (own code, not Mojang's).
package com.mojang.brigadier.builder

import com.mojang.brigadier.Command
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.suggestion.SuggestionProvider
import com.mojang.brigadier.tree.ArgumentCommandNode
import com.mojang.brigadier.tree.CommandNode
import com.mojang.brigadier.tree.LiteralCommandNode
import java.util.function.Predicate

abstract class ArgumentBuilder<S, T : ArgumentBuilder<S, T>> {
    protected val arguments = mutableListOf<CommandNode<S>>()
    protected var command: Command<S>? = null
    protected var requirement: Predicate<S> = Predicate { true }

    protected abstract fun getThis(): T

    /**
     * Unlike Brigadier's builder, this stub has no redirect, fork or forward, so then() never
     * refuses a child.
     */
    fun then(argument: ArgumentBuilder<S, *>): T {
        arguments.add(argument.build())
        return getThis()
    }

    fun executes(command: Command<S>): T {
        this.command = command
        return getThis()
    }

    fun requires(requirement: Predicate<S>): T {
        this.requirement = requirement
        return getThis()
    }

    abstract fun build(): CommandNode<S>
}

class LiteralArgumentBuilder<S>(val literal: String) : ArgumentBuilder<S, LiteralArgumentBuilder<S>>() {
    override fun getThis() = this

    override fun build(): LiteralCommandNode<S> =
        LiteralCommandNode(literal, command, requirement).also { node -> arguments.forEach(node::addChild) }

    companion object {
        fun <S> literal(name: String) = LiteralArgumentBuilder<S>(name)
    }
}

class RequiredArgumentBuilder<S, T>(val name: String, val type: ArgumentType<T>) :
    ArgumentBuilder<S, RequiredArgumentBuilder<S, T>>() {
    private var suggestionsProvider: SuggestionProvider<S>? = null

    override fun getThis() = this

    fun suggests(provider: SuggestionProvider<S>?): RequiredArgumentBuilder<S, T> {
        suggestionsProvider = provider
        return this
    }

    override fun build(): ArgumentCommandNode<S, T> =
        ArgumentCommandNode(name, type, command, requirement, suggestionsProvider).also { node -> arguments.forEach(node::addChild) }

    companion object {
        fun <S, T> argument(name: String, type: ArgumentType<T>) = RequiredArgumentBuilder<S, T>(name, type)
    }
}
