/*
 * Holds a parking rate read from JSON or copied through a Parcel: costs and durations kept as raw
 * strings, optional summary columns and three flags. Duration strings are parsed into Duration
 * objects and second counts only when a getter asks for them. writeToParcel and the private Parcel
 * constructor share one field order, and the summary list is written with a count that marks
 * whether it is present.
 */
package com.welredor.qp.transport;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RateResponse
    extends BaseRecordResponse
    implements Parcelable
{
	private String categoryId;
	private String duration;
	private String cost;
	private String convenienceFee;
	private String summary;

	private String initialCost;
	private String initialDuration;
	private String incrementalCost;
	private String incrementalDuration;
	private String maximumCost;
	private String locationName;
	private String space;

	private ArrayList<RateSummaryColumn> summaryColumns;
	private boolean isValet;
	private boolean offersValidation;
	private boolean isManual;
	private String discount;

	/**
	 * Builds a rate without JSON. Every field not passed in stays null or false.
	 */
	public RateResponse(String type, String recordId, String convenienceFee, String summary)
	{
		super(type, recordId);
		this.convenienceFee = convenienceFee;
		this.summary = summary;
	}

	public RateResponse(JSONObject object)
		throws JSONException
	{
		super(object);
		try
		{
			// These fields use opt accessors, so an absent key yields "" rather than an exception.
			categoryId = object.optString("categoryID");
			cost = object.optString("cost");
			duration = object.optString("duration");
			convenienceFee = object.optString("convenienceFee");
			summary = object.optString("summary");
			initialCost = object.optString("initialCost");
			initialDuration = object.optString("initialDuration");
			incrementalCost = object.optString("incrementalCost");
			incrementalDuration = object.optString("incrementalDuration");
			maximumCost = object.optString("maximumCost");

			// JSON null entries are skipped, so the list can be shorter than the array; for
			// example, [obj, null, obj] gives two columns.
			JSONArray summaryColumnsJSON = object.optJSONArray("summaryColumns");
			if (summaryColumnsJSON != null)
			{
				summaryColumns = new ArrayList<RateSummaryColumn>(summaryColumnsJSON.length());
				for (int i=0; i<summaryColumnsJSON.length(); i++)
				{
					Object 	c = summaryColumnsJSON.get(i);
					if (c.equals(JSONObject.NULL) == false)
					{
						JSONObject val = (JSONObject)c;						
						summaryColumns.add(new RateSummaryColumn(val));
					}
				}
			}
			
			isValet = parseBoolean(object.optString("isValet"));
			offersValidation = parseBoolean(object.optString("offersValidation"));
			isManual = parseBoolean(object.optString("isManual"));
			discount = object.optString("discount");
		}
		catch (JSONException e)
		{
			Log.w("TouchQP", "Malformed response: " + object.toString());
			isValid = false;
			e.printStackTrace();
		}
	}

	private int durationSeconds(Duration d)
	{
		int seconds = 0;
		if (d != null)
		{
			// Each unit is folded into seconds; for example, 1 day, 2 hours, 3 minutes and 4
			// seconds gives 86400 + 7200 + 180 + 4 = 93784. A null Duration gives 0.
			seconds = (int)(d.getDays()*24*60*60 + d.getHours()*60*60 + d.getMinutes()*60 + d.getSeconds());
		}
		return seconds;
	}
	
	public int getDurationSeconds()
	{
		return durationSeconds(getDuration());
	}
	
	public Duration getDuration()
	{
		Duration d = null;
		// An empty or absent duration returns null, which durationSeconds turns into 0. A string
		// that Duration rejects yields a Duration from its no-argument constructor.
		if (duration != null && duration.length()!=0)
		{
			try
			{
				d = new Duration(duration);
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
				d = new Duration();				
			}
		}
		return d; 
	}

	public String getDurationString()
	{
		return duration;
	}

	public String getCost()
	{
		return cost;
	}
	
	public String getConvenienceFee()
	{
		return convenienceFee;
	}
	
	@Deprecated
	public String getSummary()
	{
		return summary;
	}
	
	public String getInitialCost()
	{
		return initialCost;
	}
	
	public int getInitialDurationSeconds()
	{
		return durationSeconds(getInitialDuration());
	}
	
	public Duration getInitialDuration()
	{
		// The raw string goes straight to Duration's constructor with no empty check or catch,
		// unlike getDuration, so any exception from that constructor reaches the caller.
		return new Duration(initialDuration);
	}

	public String getInitialDurationString()
	{
		return initialDuration;
	}

	public String getIncrementalCost()
	{
		return incrementalCost;
	}
	
	public int getIncrementalDurationSeconds()
	{
		return durationSeconds(getIncrementalDuration());
	}
	
	public Duration getIncrementalDuration()
	{
		return new Duration(incrementalDuration);
	}

	public String getIncrementalDurationString()
	{
		return incrementalDuration;
	}

	public String getMaximumCost()
	{
		return maximumCost;
	}
	
	public String getLocationName()
	{
		return locationName;
	}
	
	public String getSpace()
	{
		return space;
	}
	
	public String getCategoryId()
	{
		return categoryId;
	}
	
	public ArrayList<RateSummaryColumn> getSummaryColumns()
	{
		return summaryColumns;
	}

	public boolean isValet()
	{
		return isValet;
	}
	
	public boolean offersValidation()
	{
		return offersValidation;
	}
	
	public boolean isManual()
	{
		return isManual;
	}
	
	public String getDiscount()
	{
		return discount;
	}

	public static final Parcelable.Creator<RateResponse> CREATOR = new Parcelable.Creator<RateResponse>() 
	{
		@Override
		public RateResponse createFromParcel(Parcel in) 
		{
			return new RateResponse(in);
		}

		@Override
		public RateResponse[] newArray(int size) 
		{
			return new RateResponse[size];
		}
	};
	
	private RateResponse(Parcel in)
	{
		// Type and record id come first, in the order writeToParcel writes them.
		super(in.readString(), in.readString());
		categoryId = (String)in.readValue(String.class.getClassLoader());
		duration = (String)in.readValue(String.class.getClassLoader());
		cost = (String)in.readValue(String.class.getClassLoader());
		convenienceFee = (String)in.readValue(String.class.getClassLoader());
		summary = (String)in.readValue(String.class.getClassLoader());
		
		initialCost = (String)in.readValue(String.class.getClassLoader());
		initialDuration = (String)in.readValue(String.class.getClassLoader());
		incrementalCost = (String)in.readValue(String.class.getClassLoader());
		incrementalDuration = (String)in.readValue(String.class.getClassLoader());
		maximumCost = (String)in.readValue(String.class.getClassLoader());
		locationName = (String)in.readValue(String.class.getClassLoader());
		space = (String)in.readValue(String.class.getClassLoader());

		// The count only marks whether a list follows, because readTypedList reads its own length.
		// A count of 0 leaves summaryColumns null.
		int count = in.readInt();
		if (count > 0)
		{
			summaryColumns = new ArrayList<RateSummaryColumn>(count);
			in.readTypedList(summaryColumns, RateSummaryColumn.CREATOR);
		}
		
		// The flags travel as bytes here, so the writes must stay writeByte calls with 1 meaning
		// true.
		isValet = in.readByte() == 1;
		offersValidation = in.readByte() == 1;
		isManual = in.readByte() == 1;
		discount = (String)in.readValue(String.class.getClassLoader());
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The write order must match the Parcel constructor exactly, and readValue on the other
		// side restores null strings.
		out.writeString(getType());
		out.writeString(getRecordId());
		out.writeValue(categoryId);
		out.writeValue(duration);
		out.writeValue(cost);
		out.writeValue(convenienceFee);
		out.writeValue(summary);
		
		out.writeValue(initialCost);
		out.writeValue(initialDuration);
		out.writeValue(incrementalCost);
		out.writeValue(incrementalDuration);
		out.writeValue(maximumCost);
		out.writeValue(locationName);
		out.writeValue(space);
		
		// A null list and an empty list are both written as a single 0.
		if (summaryColumns == null || summaryColumns.size() == 0)
		{
			out.writeInt(0);
		}
		else
		{
			out.writeInt(summaryColumns.size());
			out.writeTypedList(summaryColumns);
		}
		
		out.writeByte((byte)(isValet ? 1 : 0));
		out.writeByte((byte)(offersValidation ? 1 : 0));
		out.writeByte((byte)(isManual ? 1 : 0));
		out.writeValue(discount);
	}
}
