package com.welredor.helpers;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * A lot URL from an NFC tag or QR code: https://<domain>/lot/<locationId>, optionally followed by
 * /gate/<gateId>. Ids are null when the URL does not name them.
 */
public class ParsedLocation implements Parcelable {
	private String url;
	private String locationId;
	private String gateId;

	public ParsedLocation(String url) {
		this.url = url;
		List<String> segments = Uri.parse(url).getPathSegments();
		// Only the first "lot" segment counts, and the domain is not checked. E.g. /lot/42/gate/7
		// gives ids "42" and "7", /lot/42/gate gives no gate id, and /lot alone gives neither.
		int lot = segments.indexOf("lot");
		if (lot >= 0 && lot + 1 < segments.size()) {
			locationId = segments.get(lot + 1);
			if (lot + 3 < segments.size() && "gate".equals(segments.get(lot + 2))) {
				gateId = segments.get(lot + 3);
			}
		}
	}

	public String getUrl() {
		return url;
	}

	public String getLocationId() {
		return locationId;
	}

	public String getGateId() {
		return gateId;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Only the URL is written; the ids are parsed again on reading.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(url);
	}

	public static final Parcelable.Creator<ParsedLocation> CREATOR = new Parcelable.Creator<ParsedLocation>() {
		public ParsedLocation createFromParcel(Parcel in) {
			return new ParsedLocation(in.readString());
		}

		public ParsedLocation[] newArray(int size) {
			return new ParsedLocation[size];
		}
	};
}
