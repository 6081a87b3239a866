package com.qualcomm.qti.biometrics.fingerprintdebug;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A class to model the finger, which is used for template management.
 *
 * @see com.qualcomm.qti.biometrics.fingerprintdebug.EnrollRecord
 */
public class Finger implements Parcelable {

    /**
     * The fingerprint id representing a fingerprint template.
     */
    public final int mFingerId;

    /**
     * Constructor.
     *
     * @param fingerId {@link Finger#mFingerId}.
     */
    public Finger(int fingerId) {
        mFingerId = fingerId;
    }

    /**
     * The parcel form of a Finger is just its id, so this reads the single int that writeToParcel
     * writes.
     */
    private Finger(Parcel in) {
        mFingerId = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mFingerId);
    }

    public static final Creator<Finger> CREATOR = new Creator<Finger>() {
        @Override
        public Finger createFromParcel(Parcel in) {
            return new Finger(in);
        }

        @Override
        public Finger[] newArray(int size) {
            return new Finger[size];
        }
    };
}
