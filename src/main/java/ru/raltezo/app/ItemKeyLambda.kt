/*
 * Turns a per-item key function into a lookup by list index.
 */
package ru.raltezo.app

private class ItemKeyLambda(private val key: (Any?) -> Any, private val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key(items[index])
}
