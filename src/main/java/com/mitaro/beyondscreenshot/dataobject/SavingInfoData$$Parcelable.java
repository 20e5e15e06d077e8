/*
 * Wraps a SavingInfoData so it can travel in an Android Parcel, using Parceler's
 * IdentityCollection so each instance is written once and later references go by integer key.
 * writeToParcel and CREATOR each start a fresh identity map and hand off to the static write and
 * read, which pass that same map to the FrameInstanceState and ImageLoaderData wrappers. read must
 * consume values in exactly the order write produced them.
 */
package com.mitaro.beyondscreenshot.dataobject;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class SavingInfoData$$Parcelable implements Parcelable, ParcelWrapper<SavingInfoData> {

    private SavingInfoData savingInfoData;

    public SavingInfoData$$Parcelable(SavingInfoData savingInfoData) {
        this.savingInfoData = savingInfoData;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        write(savingInfoData, parcel, flags, new IdentityCollection());
    }

    public static void write(SavingInfoData savingInfoData, Parcel parcel, int flags, IdentityCollection identityMap) {
        // getKey gives -1 for an instance not yet written; one already written goes out as its key
        // alone, so a repeated reference costs a single int.
        int identity = identityMap.getKey(savingInfoData);
        if (identity != -1) {
            parcel.writeInt(identity);
        } else {
            // The new key is written first, then the fields in the fixed order instanceState,
            // outputFilename, inputImage, shareAfterSaved, which read mirrors.
            parcel.writeInt(identityMap.put(savingInfoData));
            FrameInstanceState$$Parcelable.write(savingInfoData.instanceState, parcel, flags, identityMap);
            parcel.writeString(savingInfoData.outputFilename);
            ImageLoaderData$$Parcelable.write(savingInfoData.inputImage, parcel, flags, identityMap);
            // Stored as 1 or 0; read treats only 1 as true.
            parcel.writeInt(savingInfoData.shareAfterSaved ? 1 : 0);
        }
    }

    @Override
    public SavingInfoData getParcel() {
        return savingInfoData;
    }

    public static final Parcelable.Creator<SavingInfoData$$Parcelable> CREATOR = new Parcelable.Creator<SavingInfoData$$Parcelable>() {


        @Override
        public SavingInfoData$$Parcelable createFromParcel(Parcel parcel) {
            return new SavingInfoData$$Parcelable(read(parcel, new IdentityCollection()));
        }

        @Override
        public SavingInfoData$$Parcelable[] newArray(int size) {
            return new SavingInfoData$$Parcelable[size];
        }
    };

    public static SavingInfoData read(Parcel parcel, IdentityCollection identityMap) {
        int identity = parcel.readInt();
        if (identityMap.containsKey(identity)) {
            // A known key that is still reserved means that object is still being built and the
            // data leads back to it, so reading stops with an exception.
            if (identityMap.isReserved(identity)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (SavingInfoData) identityMap.get(identity);
        }
        int key = identityMap.reserve();
        SavingInfoData savingInfoData = new SavingInfoData();
        // The instance is registered before its fields are read so nested data referring back to
        // it can resolve.
        identityMap.put(key, savingInfoData);
        savingInfoData.instanceState = FrameInstanceState$$Parcelable.read(parcel, identityMap);
        savingInfoData.outputFilename = parcel.readString();
        savingInfoData.inputImage = ImageLoaderData$$Parcelable.read(parcel, identityMap);
        savingInfoData.shareAfterSaved = parcel.readInt() == 1;
        // Also stored under the key taken from the parcel, so later back-references with that key
        // return this same instance.
        identityMap.put(identity, savingInfoData);
        return savingInfoData;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
