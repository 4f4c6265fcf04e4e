package com.brivafen.mobile

import kotlin.comparisons.compareValues

private class FolderNameComparator : Comparator<String> {
    /**
     * Paths compare by folderName() only, so different paths with equal names tie.
     */
    override fun compare(a: String, b: String): Int = compareValues(a.folderName(), b.folderName())
}
