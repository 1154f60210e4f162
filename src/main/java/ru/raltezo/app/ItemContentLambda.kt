package ru.raltezo.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Item content of LazyListScope.items: draws each message as a MessageRow
private class ItemContentLambda(private val items: List<*>) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException for any item that is not a ChatMessage.
        MessageRow(items[index] as ChatMessage)
    }
}
