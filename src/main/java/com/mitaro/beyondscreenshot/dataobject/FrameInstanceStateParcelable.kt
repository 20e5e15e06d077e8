/*
 * Wraps a FrameInstanceState so it can travel through an Android Parcel, reading and writing its
 * fields reflectively through Parceler's InjectionUtil. writeToParcel and CREATOR.createFromParcel
 * each start a fresh IdentityCollection and delegate to the companion write and read. Those two
 * must keep the same field order: identity id, then frameId, then superInstanceState.
 */
package com.mitaro.beyondscreenshot.dataobject

import android.os.Parcel
import android.os.Parcelable

import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `FrameInstanceState$$Parcelable` (private var frameInstanceState: FrameInstanceState) : Parcelable, ParcelWrapper<FrameInstanceState> {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        write(frameInstanceState, dest, flags, IdentityCollection())
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<`FrameInstanceState$$Parcelable`> = object : Parcelable.Creator<`FrameInstanceState$$Parcelable`> {
            override fun createFromParcel(source: Parcel) = `FrameInstanceState$$Parcelable`(read(source, IdentityCollection()))

            override fun newArray(size: Int) = arrayOfNulls<`FrameInstanceState$$Parcelable`>(size)
        }

        /**
         * If the instance is already in the collection, only its id is written, so a repeated
         * reference becomes a back-reference instead of a second copy.
         */
        @JvmStatic
        fun write(instanceState: FrameInstanceState, dest: Parcel, flags: Int, collection: IdentityCollection) {
            val existingId = collection.getKey(instanceState)
            if (existingId != -1) {
                dest.writeInt(existingId)
            } else {
                // A new instance has its id written first, and read uses that id to choose between
                // a back-reference and a full record.
                dest.writeInt(collection.put(instanceState))

                dest.writeInt(InjectionUtil.getField(Int::class.java, FrameInstanceState::class.java, instanceState, "frameId") as Int)
                dest.writeParcelable(InjectionUtil.getField(Parcelable::class.java, FrameInstanceState::class.java, instanceState, "superInstanceState"), flags)

            }
        }
        /**
         * Mirrors write. A known id returns the shared instance, while a reserved but unfilled id
         * means the object is still being built, so it is rejected.
         */
        @JvmStatic
        fun read(source: Parcel, collection: IdentityCollection): FrameInstanceState {
            val id = source.readInt()
            if (collection.containsKey(id)) {
                if (collection.isReserved(id)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }

                return collection.get(id) as FrameInstanceState
            } else {
                // The slot is reserved and filled before any fields are read, so nested references
                // to this same object resolve to this instance.
                val reservation = collection.reserve()
                val instanceState = FrameInstanceState()
                collection.put(reservation, instanceState)

                InjectionUtil.setField(FrameInstanceState::class.java, instanceState, "frameId", source.readInt())
                InjectionUtil.setField(FrameInstanceState::class.java, instanceState, "superInstanceState", source.readParcelable<Parcelable>(`FrameInstanceState$$Parcelable`::class.java.classLoader))

                // Registers the finished instance under the id read from the parcel, so later
                // occurrences of that id return it.
                collection.put(id, instanceState)
                return instanceState
            }
        }
    }

    override fun getParcel(): FrameInstanceState {
        return frameInstanceState
    }

}
