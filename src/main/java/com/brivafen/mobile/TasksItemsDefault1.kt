package com.brivafen.mobile

object TasksItemsDefault1 : (Any?) -> Void? {
    /**
     * Always returns null, whatever item is passed in.
     */
    override fun invoke(item: Any?): Void? = null
}
