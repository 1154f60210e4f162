package ru.raltezo.app

// Default contentType lambda of LazyListScope.items: every item gets a null content type.
private object NullContentTypeLambda : Function1<Any?, Any?> {
    /**
     * Returning null puts every item under one shared content type.
     */
    override fun invoke(item: Any?): Any? = null
}
