/*
 * Swaps the operands of the sizeInKb comparison, so bigger items sort earlier.
 */
package app.common

import com.evsarel.bundle.model.FileItem

// Largest first
class SizeComparator : Comparator<FileItem> {
    override fun compare(o: FileItem, o2: FileItem) = o2.sizeInKb.compareTo(o.sizeInKb)
}
