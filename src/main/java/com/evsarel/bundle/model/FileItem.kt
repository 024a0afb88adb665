/*
 * Describes one file found on disk, with its size, path, optional icon bitmap and modification
 * time, and makes it Parcelable so it can be passed in a Bundle or Intent. writeToParcel and the
 * private Parcel constructor work as a pair: fields are written and read in the same order, and
 * each nullable field is preceded by an Int flag, 1 when a value follows and 0 when it is null.
 */
package com.evsarel.bundle.model

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable

class FileItem(
    var name: String, val sizeInKb: Long, val formattedSizeInMb: String, val path: String, val drawable: Bitmap?,
    val lastModifiedDate: Long?, val lastModifiedFormattedDate: String): Parcelable {

    /**
     * Reads in exactly the order writeToParcel writes, so reordering either side shifts every
     * later read.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readString()!!,
        if (parcel.readInt() != 0) Bitmap.CREATOR.createFromParcel(parcel) else null,
        if (parcel.readInt() != 0) parcel.readLong() else null,
        parcel.readString()!!
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeLong(sizeInKb)
        parcel.writeString(formattedSizeInMb)
        parcel.writeString(path)
        drawable?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        lastModifiedDate?.let {
            parcel.writeInt(1)
            parcel.writeLong(it)
        } ?: parcel.writeInt(0)
        parcel.writeString(lastModifiedFormattedDate)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FileItem> {
        override fun createFromParcel(parcel: Parcel): FileItem {
            return FileItem(parcel)
        }

        override fun newArray(size: Int): Array<FileItem?> {
            return arrayOfNulls(size)
        }
    }

}
