/*
 * Puts models whose provider is "opencode" first, since their false key sorts before true.
 */
package com.brivafen.mobile

import kotlin.comparisons.compareValues

class ProviderFirstComparator : Comparator<Model> {
    override fun compare(a: Model, b: Model): Int = compareValues(a.provider != "opencode", b.provider != "opencode")
}
