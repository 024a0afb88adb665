package app.common

import com.evsarel.bundle.model.FileItem

// A to Z, ignoring case
class NameComparator : Comparator<FileItem> {
    override fun compare(o: FileItem, o2: FileItem) = o.name.compareTo(o2.name, ignoreCase = true)
}
