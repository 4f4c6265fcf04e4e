/*
 * Orders strings by their folderName results rather than by the full strings.
 */
package com.brivafen.mobile

import kotlin.comparisons.compareValues

class FolderNameComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int = compareValues(folderName(a), folderName(b))
}
