package com.renvolia.framework.model.okhttp3;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * Optional object containing the time of the ad start and end.
 */
public class AimAdvertTime implements Parcelable {

    private String start;
    private String end;

    /**
     * Constructor for creating an AIM advert time.
     */
    public AimAdvertTime() {
    }

    /**
     * Constructor for creating an AIM advert time with JSONObject.
     *
     * @param in - JSONObject containing the advert time.
     */
    public AimAdvertTime(JSONObject in) {
        // Missing keys leave the fields null; any parse error is swallowed, so a partly read
        // object keeps whatever was read before the error.
        try {
            if (in.has("start")) {
                this.start = in.getString("start");
            }
            if (in.has("end")) {
                this.end = in.getString("end");
            }
        } catch (Exception e) { }
    }

    /**
     * Constructor for creating an AIM advert time from a parcel.
     *
     * @param in - The parcel containing the advert time.
     */
    private AimAdvertTime(Parcel in) {
        // Fields must be read in the same order writeToParcel writes them: start, then end.
        this.start = in.readString();
        this.end = in.readString();
    }

    /**
     * Parcelable creator.
     */
    public static final Parcelable.Creator<AimAdvertTime> CREATOR = new Parcelable.Creator<AimAdvertTime>() {

        /**
         * Create the advert time from a parcel.
         *
         * @param in - The parcel containing the advert time.
         * @return - The advert time.
         */
        @Override
        public AimAdvertTime createFromParcel(Parcel in) {
            return new AimAdvertTime(in);
        }

        /**
         * Create a new array of advert times using the specified size.
         *
         * @param size - The size of the array.
         * @return - The array.
         */
        @Override
        public AimAdvertTime[] newArray(int size) {
            return new AimAdvertTime[size];
        }
    };

    /**
     * Retrieve the ad start time.
     * @return - the start time of the ad.
     */
    public String getStart() {
        return start;
    }

    /**
     * Retrieve the ad end time.
     * @return - the end time of the ad.
     */
    public String getEnd() {
        return end;
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's marshaled representation.
     *
     * @return a bitmask indicating the set of special object types marshalled by the Parcelable.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param out - The Parcel in which the object should be written.
     * @param flags - Additional flags about how the object should be written.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the order the parcel constructor reads them.
        out.writeString(this.start);
        out.writeString(this.end);
    }

    /**
     * Create a string representing the AIM advert time.
     *
     * @return - A String containing the advert time representation.
     */
    @Override
    public String toString() {
        return "AimAdvertTime{" +
                "start='" + start + '\'' +
                ", end='" + end + '\'' +
                '}';
    }
}
