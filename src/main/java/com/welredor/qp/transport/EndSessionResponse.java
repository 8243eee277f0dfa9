package com.welredor.qp.transport;

import android.util.Log;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server's answer to ending a session: {"type": "endSession", "session": {...}}, the session
 * with its pass code and final charge.
 */
public class EndSessionResponse
    extends BaseResourceResponse
{
	private SessionResponse session;

	public EndSessionResponse(JSONObject object)
		throws JSONException, ParseException
	{
		super(object);
		try
		{
			// A missing or non-object "session" falls into the catch, leaving session null and the
			// response invalid.
			session = new SessionResponse(object.getJSONObject("session"));
			// The wrapper is valid only if the session inside it is.
			isValid = session.isValid();
		}
		catch (JSONException e)
		{
			Log.w("TouchQP", "Malformed response: " + object.toString());
			isValid = false;
			e.printStackTrace();
		}
	}

	public SessionResponse getSession()
	{
		return session;
	}
}
