/*
 * Carries a fingerprint device's identity, resolution and image size between components as an
 * immutable Parcelable. writeToParcel flattens the fields in a fixed order, and CREATOR rebuilds
 * an instance through the private Parcel constructor, which reads them back in that same order.
 */
package com.qualcomm.qti.biometrics.fingerprintdebug;

import android.os.Parcel;
import android.os.Parcelable;

public class DeviceInfo implements Parcelable {

    public final int mId;
    public final String mVendor;
    public final String mModel;
    public final int mPpi;
    public final int mWidth;
    public final int mHeight;
    public final boolean mRolled_enabled;

    public final boolean mIsDefault;

    public DeviceInfo(
            int id,
            String vendor,
            String model,
            int ppi,
            int width,
            int height,
            boolean rolled_enabled,
            boolean isdef
    ) {
        this.mId = id;
        this.mVendor = vendor;
        this.mModel = model;
        this.mPpi = ppi;
        this.mWidth = width;
        this.mHeight = height;
        this.mRolled_enabled = rolled_enabled;
        this.mIsDefault = isdef;
    }

    /**
     * Reads must match writeToParcel's order exactly, because a Parcel carries no field names and
     * one mismatch shifts every later value. Each boolean comes back from an int, with any nonzero
     * value read as true.
     */
    private DeviceInfo(Parcel in) {
        mId = in.readInt();
        mVendor = in.readString();
        mModel = in.readString();
        mPpi = in.readInt();
        mWidth = in.readInt();
        mHeight = in.readInt();
        mRolled_enabled = in.readInt() != 0;
        mIsDefault = in.readInt() != 0;
    }

    @Override
    public int describeContents() {
        // 0 means none of the fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mId);
        dest.writeString(mVendor);
        dest.writeString(mModel);
        dest.writeInt(mPpi);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        // Each boolean is written as 1 or 0 because the Parcel constructor converts it back with
        // != 0.
        dest.writeInt(mRolled_enabled ? 1 : 0);
        dest.writeInt(mIsDefault ? 1 : 0);
    }

    /**
     * Android unmarshals a Parcelable through this static field. newArray lets typed arrays of
     * DeviceInfo be read back.
     */
    public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            return new DeviceInfo(in);
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

}
