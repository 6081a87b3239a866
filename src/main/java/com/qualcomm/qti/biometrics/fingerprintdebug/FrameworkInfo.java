/*
 * Carries a framework version, as a list of integers, and a capabilities string through a Parcel.
 * writeToParcel writes the list and then the string, and the private Parcel constructor reads them
 * back in that order through CREATOR.
 */
package com.qualcomm.qti.biometrics.fingerprintdebug;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FrameworkInfo implements Parcelable {

    public final List<Integer> mVersion;
    public final String mCapabilities;

    /**
     * Each element of version is boxed in order, so {1, 2} becomes the list [1, 2], and an empty
     * array gives an empty list.
     */
    public FrameworkInfo(int[] version, String capabilities) {
        List<Integer> tmp = new ArrayList<>();
        for (int v : version) {
            tmp.add(v);
        }
        mVersion = Collections.unmodifiableList(tmp);
        mCapabilities = capabilities;
    }

    private FrameworkInfo(Parcel in) {
        mVersion = new ArrayList<>();
        in.readList(mVersion, Integer.class.getClassLoader());
        mCapabilities = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match the reads in the Parcel constructor: the list first, then the
        // string.
        dest.writeList(mVersion);
        dest.writeString(mCapabilities);
    }

    public static final Creator<FrameworkInfo> CREATOR = new Creator<FrameworkInfo>() {
        @Override
        public FrameworkInfo createFromParcel(Parcel in) {
            return new FrameworkInfo(in);
        }

        @Override
        public FrameworkInfo[] newArray(int size) {
            return new FrameworkInfo[size];
        }
    };
}
