package com.qualcomm.qti.biometrics.fingerprintdebug;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * This class models an enroll record.
 *
 * @see Enrollee
 * @see Finger
 */
public class EnrollRecord implements Parcelable {

    /**
     * The enrollee this record is referring to.
     *
     * @see Enrollee
     */
    public final Enrollee mEnrollee;

    /**
     * The date this record was enrolled.
     */
    public final Date mEnrollmentDate;
    /**
     * Unlike the other fields this one is not final; it travels last in the parcel.
     */
    public int dbStatus;

    /**
     * An unmodifiable list of fingerprints, one record could have more than one fingerprint.
     *
     * @see Finger
     */
    public final List<Finger> mFingers;

    /**
     * Constructor.
     *
     * @param enrollee       The person this enroll record is referring to.
     * @param enrollmentDate The enrollment date in milliseconds.
     * @param fingers        The list of fingerprints, kept as an unmodifiable view.
     * @param dbStatus       The database status of this record.
     * @see Enrollee
     * @see Finger
     */
    public EnrollRecord(Enrollee enrollee, long enrollmentDate, List<Finger> fingers, int dbStatus) {
        mEnrollee = enrollee;
        // Only the millisecond value is kept, so 0 gives the epoch start.
        mEnrollmentDate = new Date(enrollmentDate);
        // A view, not a copy: later changes to the caller's list show through it, and a null list
        // throws NullPointerException.
        mFingers = Collections.unmodifiableList(fingers);
        this.dbStatus = dbStatus;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them: enrollee, date as milliseconds,
     * fingers, then status. Changing one side without the other misreads every later field.
     */
    private EnrollRecord(Parcel in) {
        mEnrollee = in.readParcelable(Enrollee.class.getClassLoader());
        mEnrollmentDate = new Date(in.readLong());
        List<Finger> tmp = new ArrayList<>();
        in.readList(tmp, Finger.class.getClassLoader());
        mFingers = Collections.unmodifiableList(tmp);
        dbStatus = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mEnrollee, 0 /* no flags preferred */);
        dest.writeLong(mEnrollmentDate.getTime());
        dest.writeList(mFingers);
        dest.writeInt(dbStatus);
    }

    public static final Creator<EnrollRecord> CREATOR = new Creator<EnrollRecord>() {
        @Override
        public EnrollRecord createFromParcel(Parcel in) {
            return new EnrollRecord(in);
        }

        @Override
        public EnrollRecord[] newArray(int size) {
            return new EnrollRecord[size];
        }
    };
}
