/*
 * Describes one on-demand item to play: id, title, description, high- and low-quality stream URLs,
 * image URL and MIME type, which defaults to "audio/mpg". It can travel through a Parcel or
 * through Java serialization. Its equality and hash cover the id, text and URLs but not the image
 * URL or MIME type.
 */
package com.renvolia.framework.player;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Class to represent OnDemand content, including the mime type
 */
public class OnDemandItem implements Parcelable, Serializable {

	public String id = null;

	public String title = null;

	public String description = null;

	public String hqUrl = null;

	public String lqUrl = null;

	public String imageUrl = null;

	public String mimeType = "audio/mpg";

	// Parcelling part
	public OnDemandItem(final Parcel in) {
		this.id = in.readString();
		this.title = in.readString();
		this.description = in.readString();
		this.hqUrl = in.readString();
		this.lqUrl = in.readString();
		this.imageUrl = in.readString();
		// If the parcel held a null mimeType it stays null here; the default applies only through
		// the no-argument and field constructors.
		this.mimeType = in.readString();
	}

	public OnDemandItem() {

	}

	/**
	 * Uses one URL for both qualities, and a null mimeType keeps the default. The id stays null in
	 * both field-setting constructors.
	 */
	public OnDemandItem(final String title, final String description, final String streamUrl,
			final String imageUrl, final String mimeType) {

		this.title = title;
		this.description = description;
		this.hqUrl = streamUrl;
		this.lqUrl = streamUrl;
		this.imageUrl = imageUrl;
		if (mimeType != null) {
			this.mimeType = mimeType;
		}
	}

	public OnDemandItem(final String title, final String description, final String hqStreamUrl,
			final String lqStreamUrl, final String imageUrl, final String mimeType) {

		this.title = title;
		this.description = description;
		this.hqUrl = hqStreamUrl;
		this.lqUrl = lqStreamUrl;
		this.imageUrl = imageUrl;
		if (mimeType != null) {
			this.mimeType = mimeType;
		}

	}

	public static final Creator<OnDemandItem> CREATOR = new Creator<OnDemandItem>() {
		@Override
		public OnDemandItem createFromParcel(final Parcel source) {
			return new OnDemandItem(source);
		}

		@Override
		public OnDemandItem[] newArray(final int size) {
			return new OnDemandItem[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// The order must match the Parcel constructor's reads field for field.
		dest.writeString(id);
		dest.writeString(title);
		dest.writeString(description);
		dest.writeString(hqUrl);
		dest.writeString(lqUrl);
		dest.writeString(imageUrl);
		dest.writeString(mimeType);
	}

	@Override
	public boolean equals(Object o) {
		// Two items that differ only in imageUrl or mimeType compare equal, which is consistent
		// with hashCode leaving those fields out.
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		OnDemandItem that = (OnDemandItem) o;

		return (id != null ? id.equals(that.id) : that.id == null) &&
				(title != null ? title.equals(that.title) : that.title == null) &&
				(description != null ? description.equals(that.description) : that.description == null) &&
				(hqUrl != null ? hqUrl.equals(that.hqUrl) : that.hqUrl == null) &&
				(lqUrl != null ? lqUrl.equals(that.lqUrl) : that.lqUrl == null);

	}

	@Override
	public int hashCode() {
		// Combines the same five fields that equals compares, using the usual multiplier of 31 and
		// counting null as 0, so equal items hash alike.
		int result = id != null ? id.hashCode() : 0;
		result = 31 * result + (title != null ? title.hashCode() : 0);
		result = 31 * result + (description != null ? description.hashCode() : 0);
		result = 31 * result + (hqUrl != null ? hqUrl.hashCode() : 0);
		result = 31 * result + (lqUrl != null ? lqUrl.hashCode() : 0);
		return result;
	}
}
