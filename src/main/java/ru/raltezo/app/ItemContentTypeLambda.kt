/*
 * Turns a per-item contentType function into a lookup by list index.
 */
package ru.raltezo.app

private class ItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
