/*
 * Holds what a save needs: the frame state, the input image, the output file name and whether to
 * share once saved. The @Parcel annotation lets Parceler read and write these package-private
 * fields directly, as SavingInfoData$$Parcelable does.
 */
package com.mitaro.beyondscreenshot.dataobject;

import org.parceler.Parcel;

@Parcel
public class SavingInfoData {
    // frame instance state
    FrameInstanceState instanceState;

    // input image
    ImageLoaderData inputImage;

    // output file name for final image
    String outputFilename;

    // share after saved
    boolean shareAfterSaved;

    /**
     * The no-argument constructor is the one the parcel reader calls before filling in fields.
     */
    public SavingInfoData() {

    }

    public SavingInfoData(FrameInstanceState instanceState, ImageLoaderData inputImage, String outputFilename) {
        // Defaults shareAfterSaved to false.
        this(instanceState, inputImage, outputFilename, false);
    }

    public SavingInfoData(FrameInstanceState instanceState, ImageLoaderData inputImage, String outputFilename, boolean shareAfterSaved) {
        this.instanceState = instanceState;
        this.inputImage = inputImage;
        this.outputFilename = outputFilename;
        this.shareAfterSaved = shareAfterSaved;
    }

    public FrameInstanceState getInstanceState() {
        return instanceState;
    }

    public void setInstanceState(FrameInstanceState instanceState) {
        this.instanceState = instanceState;
    }

    public ImageLoaderData getInputImage() {
        return inputImage;
    }

    public void setInputImage(ImageLoaderData inputImage) {
        this.inputImage = inputImage;
    }

    public String getOutputFilename() {
        return outputFilename;
    }

    public void setOutputFilename(String outputFilename) {
        this.outputFilename = outputFilename;
    }

    public boolean isShareAfterSaved() {
        return shareAfterSaved;
    }

    public void setShareAfterSaved(boolean shareAfterSaved) {
        this.shareAfterSaved = shareAfterSaved;
    }
}
