/*
 * Key function for the model sheet that always yields null.
 */
package com.brivafen.mobile

object ModelSheetDefaultKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
