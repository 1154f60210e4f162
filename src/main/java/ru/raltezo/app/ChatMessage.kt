/*
 * One chat bubble: a list key, whether the user sent it, and its text.
 */
package ru.raltezo.app

data class ChatMessage(val id: Long, val mine: Boolean, val text: String)
