package com.qualcomm.qti.biometrics.fingerprintdebug;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class models someone who enrolls fingerprints.
 *
 * @see EnrollRecord
 */
public class Enrollee implements Parcelable {

    /**
     * The id of this enrollee, which is needed for enrolling fingerprint templates.
     */
    public final String mEnrolleeId;
    /**
     * Whether this enrollee is an administrator.
     */
    public final boolean mIsAdmin;

    /**
     * General constructor.
     *
     * @param enrolleeId further enrollment of fingerprints are identified by such id.
     * @param isadmin    whether this enrollee is an administrator.
     */
    public Enrollee(String enrolleeId, boolean isadmin) {
        this.mEnrolleeId = enrolleeId;
        this.mIsAdmin = isadmin;
    }

    /**
     * Mirrors writeToParcel: the id string first, then the admin flag as an int.
     */
    private Enrollee(Parcel in) {
        mEnrolleeId = in.readString();
        // Any nonzero int reads as true, though writeToParcel only ever writes 1 or 0.
        mIsAdmin = (in.readInt() != 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mEnrolleeId);
        dest.writeInt(mIsAdmin ? 1 : 0);
    }

    public static final Creator<Enrollee> CREATOR = new Creator<Enrollee>() {
        @Override
        public Enrollee createFromParcel(Parcel in) {
            return new Enrollee(in);
        }

        @Override
        public Enrollee[] newArray(int size) {
            return new Enrollee[size];
        }
    };
}
