/*
 * Puts online computers first; arguments are swapped because false sorts before true.
 */
package com.brivafen.mobile

import kotlin.comparisons.compareValues

class OnlineFirstComparator : Comparator<Computer> {
    override fun compare(a: Computer, b: Computer): Int = compareValues(b.online, a.online)
}
