/*
 * Serializes ClickableTextView.InstanceState for Parceler, field by field. write emits an identity
 * key first; for an instance not seen before, it then writes the selected flag as an int and the
 * parent state. read consumes the same order and returns an already decoded instance when its key
 * repeats. CREATOR rebuilds the wrapper through read, and getParcel hands back the wrapped state.
 * Both fields are reached reflectively through InjectionUtil, by name.
 */
package com.mitaro.beyondscreenshot.view

import android.os.Parcel
import android.os.Parcelable

import com.mitaro.beyondscreenshot.view.ClickableTextView.InstanceState

import org.parceler.IdentityCollection
import org.parceler.InjectionUtil
import org.parceler.ParcelWrapper
import org.parceler.ParcelerRuntimeException

class `ClickableTextView$InstanceState$$Parcelable` : Parcelable, ParcelWrapper<InstanceState> {

    private val instanceState: InstanceState

    constructor(instanceState: InstanceState) {
        this.instanceState = instanceState
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Each top-level write starts a new IdentityCollection, so keys are numbered afresh within
        // one parcel.
        write(instanceState, parcel, flags, IdentityCollection())
    }

    override fun getParcel(): InstanceState {
        return instanceState
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<`ClickableTextView$InstanceState$$Parcelable`> = object : Parcelable.Creator<`ClickableTextView$InstanceState$$Parcelable`> {
            override fun createFromParcel(parcel: Parcel): `ClickableTextView$InstanceState$$Parcelable` {
                return `ClickableTextView$InstanceState$$Parcelable`(read(parcel, IdentityCollection()))
            }

            override fun newArray(size: Int): Array<`ClickableTextView$InstanceState$$Parcelable`?> {
                return arrayOfNulls(size)
            }
        }

        @JvmStatic
        fun write(instanceState: InstanceState?, parcel: Parcel, flags: Int, identityCollection: IdentityCollection?) {
            // getKey returns -1 for an instance not yet written. A repeated instance writes only
            // its key, so a shared reference is stored once. A null instance or collection throws
            // here.
            val key = identityCollection!!.getKey(instanceState!!)
            if (key != -1) {
                parcel.writeInt(key)
            } else {
                val mapKey = identityCollection.put(instanceState)
                parcel.writeInt(mapKey)
                // The write order is key, then isSelected as 1 or 0, then superInstanceState. read
                // must consume the values in exactly this order.
                parcel.writeInt(if (InjectionUtil.getField<Boolean>(Boolean::class.javaPrimitiveType!!, InstanceState::class.java, instanceState, "isSelected")) 1 else 0)
                parcel.writeParcelable(InjectionUtil.getField<Parcelable>(Parcelable::class.java, InstanceState::class.java, instanceState, "superInstanceState"), flags)
            }
        }

        @JvmStatic
        fun read(parcel: Parcel, identityCollection: IdentityCollection?): InstanceState {
            val key = parcel.readInt()


            // A known key is either still reserved, meaning an instance refers back to itself
            // while being built, or maps to a finished instance that is reused.
            if (identityCollection!!.containsKey(key)) {
                if (identityCollection.isReserved(key)) {
                    throw ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.")
                }

                return identityCollection.get(key) as InstanceState

            }

            // A slot is reserved before the fields are read, so a nested reference to this object
            // during the read can be detected.
            val reservation = identityCollection.reserve()
            val instanceState = InstanceState()
            identityCollection.put(reservation, instanceState)
            InjectionUtil.setField(InstanceState::class.java, instanceState, "isSelected", parcel.readInt() == 1)
            // This class's own class loader is used to load the class of the parent state.
            InjectionUtil.setField(InstanceState::class.java, instanceState, "superInstanceState", parcel.readParcelable<Parcelable>(`ClickableTextView$InstanceState$$Parcelable`::class.java.classLoader))
            // Storing the instance under the parcel's key lets later occurrences of that key
            // resolve to this same object.
            identityCollection.put(key, instanceState)
            return instanceState
        }
    }
}
