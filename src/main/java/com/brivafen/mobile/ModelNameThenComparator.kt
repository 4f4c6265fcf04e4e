/*
 * Orders by the wrapped comparator; only its ties go by lowercased name, so "apple" precedes
 * "Banana".
 */
package com.brivafen.mobile

import kotlin.comparisons.compareValues

class ModelNameThenComparator(private val comparator: Comparator<Model>) : Comparator<Model> {
    override fun compare(a: Model, b: Model): Int {
        return comparator.compare(a, b).takeIf { it != 0 } ?: compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
