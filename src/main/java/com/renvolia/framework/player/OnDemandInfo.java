/*
 * Holds the saved playback state of one on-demand item: its id, current position, duration and
 * furthest position reached. It can be passed through a Parcel.
 */
package com.renvolia.framework.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * On Demand info.
 */
public class OnDemandInfo implements Parcelable {

    public String id = null;

    public int position = 0;

    public int duration = 0;

    public int furthestPosition = 0;

    // Parcelling part
    public OnDemandInfo(final Parcel in) {
        this.id = in.readString();
        this.position = in.readInt();
        this.duration = in.readInt();
        this.furthestPosition = in.readInt();
    }

    public OnDemandInfo() {

    }

    public static final Creator<OnDemandInfo> CREATOR = new Creator<OnDemandInfo>() {
		@Override
		public OnDemandInfo createFromParcel(final Parcel source) {
			return new OnDemandInfo(source);
		}

		@Override
		public OnDemandInfo[] newArray(final int size) {
			return new OnDemandInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the fields in the same order the Parcel constructor reads them. Changing one order
	 * without the other misaligns every field.
	 */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(id);
		dest.writeInt(position);
		dest.writeInt(duration);
		dest.writeInt(furthestPosition);
	}
}
