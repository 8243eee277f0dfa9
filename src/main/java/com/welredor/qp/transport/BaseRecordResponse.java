package com.welredor.qp.transport;

import org.json.JSONObject;

/**
 * A server object that is a stored record, named by its "recordID".
 */
public class BaseRecordResponse
    extends BaseResourceResponse
{
	private String recordId;

	public BaseRecordResponse(JSONObject object)
	{
		super(object);
		// A missing "recordID" gives an empty string rather than an exception, and isValid stays
		// true.
		recordId = object.optString("recordID");
	}

	public BaseRecordResponse(String type, String recordId)
	{
		super(type);
		this.recordId = recordId;
	}

	public String getRecordId()
	{
		return recordId;
	}
}
