package com.mitaro.beyondscreenshot.dataobject;

import android.os.Parcel;
import android.os.Parcelable;

import org.parceler.IdentityCollection;
import org.parceler.ParcelWrapper;
import org.parceler.ParcelerRuntimeException;

public class SavingInfoData$$Parcelable implements Parcelable, ParcelWrapper<SavingInfoData> {

    private SavingInfoData savingInfoData$$0;

    public SavingInfoData$$Parcelable(SavingInfoData savingInfoData$$2) {
        savingInfoData$$0 = savingInfoData$$2;
    }

    @Override
    public void writeToParcel(Parcel parcel$$0, int flags) {
        write(savingInfoData$$0, parcel$$0, flags, new IdentityCollection());
    }

    public static void write(SavingInfoData savingInfoData$$1, Parcel parcel$$1, int flags$$0, IdentityCollection identityMap$$0) {
        int identity$$0 = identityMap$$0.getKey(savingInfoData$$1);
        if (identity$$0 != -1) {
            parcel$$1.writeInt(identity$$0);
        } else {
            parcel$$1.writeInt(identityMap$$0.put(savingInfoData$$1));
            FrameInstanceState$$Parcelable.write(savingInfoData$$1.instanceState, parcel$$1, flags$$0, identityMap$$0);
            parcel$$1.writeString(savingInfoData$$1.outputFilename);
            ImageLoaderData$$Parcelable.write(savingInfoData$$1.inputImage, parcel$$1, flags$$0, identityMap$$0);
            parcel$$1.writeInt(savingInfoData$$1.shareAfterSaved ? 1 : 0);
        }
    }

    @Override
    public SavingInfoData getParcel() {
        return savingInfoData$$0;
    }

    public static final Parcelable.Creator<SavingInfoData$$Parcelable> CREATOR = new Parcelable.Creator<SavingInfoData$$Parcelable>() {


        @Override
        public SavingInfoData$$Parcelable createFromParcel(Parcel parcel$$2) {
            return new SavingInfoData$$Parcelable(read(parcel$$2, new IdentityCollection()));
        }

        @Override
        public SavingInfoData$$Parcelable[] newArray(int size) {
            return new SavingInfoData$$Parcelable[size];
        }
    };

    public static SavingInfoData read(Parcel parcel$$3, IdentityCollection identityMap$$1) {
        int identity$$1 = parcel$$3.readInt();
        if (identityMap$$1.containsKey(identity$$1)) {
            if (identityMap$$1.isReserved(identity$$1)) {
                throw new ParcelerRuntimeException("An instance loop was detected whild building Parcelable and deseralization cannot continue.  This error is most likely due to using @ParcelConstructor or @ParcelFactory.");
            }
            return (SavingInfoData) identityMap$$1.get(identity$$1);
        }
        int key$$0 = identityMap$$1.reserve();
        SavingInfoData savingInfoData$$3 = new SavingInfoData();
        identityMap$$1.put(key$$0, savingInfoData$$3);
        FrameInstanceState instanceState = FrameInstanceState$$Parcelable.read(parcel$$3, identityMap$$1);
        savingInfoData$$3.instanceState = instanceState;
        java.lang.String outputFilename = parcel$$3.readString();
        savingInfoData$$3.outputFilename = outputFilename;
        ImageLoaderData inputImage = ImageLoaderData$$Parcelable.read(parcel$$3, identityMap$$1);
        savingInfoData$$3.inputImage = inputImage;
        savingInfoData$$3.shareAfterSaved = parcel$$3.readInt() == 1;
        identityMap$$1.put(identity$$1, savingInfoData$$3);
        return savingInfoData$$3;
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
