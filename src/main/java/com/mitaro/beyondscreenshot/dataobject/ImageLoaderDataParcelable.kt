/*
 * Lets an ImageLoaderData cross a Parcel by reading and writing its fields reflectively with
 * Parceler's InjectionUtil. Each top-level writeToParcel or createFromParcel call uses a new
 * IdentityCollection. The companion write and read must keep the same order: identity id, mode
 * name, preferredWidth, resourceId, filename, preferredHeight. Changing the order on only one side
 * would assign values to the wrong fields.
 */
package com.mitaro.beyondscreenshot.dataobject

import android.os.Parcel
import android.os.Parcelable

import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `ImageLoaderData$$Parcelable`(private var imageLoaderData: ImageLoaderData) : Parcelable, ParcelWrapper<ImageLoaderData> {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        write(imageLoaderData, dest, flags, IdentityCollection())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<`ImageLoaderData$$Parcelable`> = object : Parcelable.Creator<`ImageLoaderData$$Parcelable`> {
            override fun createFromParcel(source: Parcel) = `ImageLoaderData$$Parcelable`(read(source, IdentityCollection()))

            override fun newArray(size: Int) = arrayOfNulls<`ImageLoaderData$$Parcelable`>(size)
        }

        /**
         * An object already recorded in this collection is written as just its id, which acts as a
         * back-reference.
         */
        @JvmStatic
        fun write(imageLoaderData: ImageLoaderData, dest: Parcel, flags: Int, collection: IdentityCollection) {
            val existingId = collection.getKey(imageLoaderData)
            if (existingId != -1) {
                dest.writeInt(existingId)
            } else {
                dest.writeInt(collection.put(imageLoaderData))

                // The enum is stored by its name, so renaming a LoadingMode constant makes valueOf
                // in read throw for parcels that carry the old name. A null mode is written as a
                // null string.
                val modeObj: ImageLoaderData.LoadingMode? = InjectionUtil.getField(ImageLoaderData.LoadingMode::class.java, ImageLoaderData::class.java, imageLoaderData, "mode")
                dest.writeString(modeObj?.name)
                dest.writeInt(InjectionUtil.getField(Int::class.java, ImageLoaderData::class.java, imageLoaderData, "preferredWidth") as Int)
                dest.writeInt(InjectionUtil.getField(Int::class.java, ImageLoaderData::class.java, imageLoaderData, "resourceId") as Int)
                dest.writeString(InjectionUtil.getField(String::class.java, ImageLoaderData::class.java, imageLoaderData, "filename"))
                dest.writeInt(InjectionUtil.getField(Int::class.java, ImageLoaderData::class.java, imageLoaderData, "preferredHeight") as Int)

            }
        }
        /**
         * Reads the identity id first. A known, completed id returns the existing instance, while
         * a reserved id means that instance is still under construction, so a loop is reported.
         */
        @JvmStatic
        fun read(source: Parcel, collection: IdentityCollection): ImageLoaderData {
            val id = source.readInt()
            if (collection.containsKey(id)) {
                if (collection.isReserved(id)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }

                return collection.get(id) as ImageLoaderData
            } else {
                // The empty instance is registered under a reservation before its fields are read,
                // and then under the parcel id once it is filled.
                val reservation = collection.reserve()
                val imageLoaderData = ImageLoaderData()
                collection.put(reservation, imageLoaderData)

                // valueOf maps the stored name back, for example "MODE_FROM_FILE" to
                // LoadingMode.MODE_FROM_FILE, and a null string is passed through as null.
                InjectionUtil.setField(ImageLoaderData::class.java, imageLoaderData, "mode", source.readString()?.let {
                    ImageLoaderData.LoadingMode.valueOf(it)
                })
                InjectionUtil.setField(ImageLoaderData::class.java, imageLoaderData, "preferredWidth", source.readInt())
                InjectionUtil.setField(ImageLoaderData::class.java, imageLoaderData, "resourceId", source.readInt())
                InjectionUtil.setField(ImageLoaderData::class.java, imageLoaderData, "filename", source.readString())
                InjectionUtil.setField(ImageLoaderData::class.java, imageLoaderData, "preferredHeight", source.readInt())

                collection.put(id, imageLoaderData)
                return imageLoaderData
            }
        }
    }

    override fun getParcel(): ImageLoaderData {
        return imageLoaderData
    }

}
