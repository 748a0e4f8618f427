/*
 * Copies the /me user-info response into UserInfoHelper, after the base listener's token check.
 * Each of the seven fields is read when present, and null is passed to its setter when the field
 * is absent. A JSONException partway through is only logged, so setters already called keep their
 * values and the later ones are skipped. An error response is logged and no setter is called.
 */
package com.welronix.marketingsauron.social;

import android.util.Log;

import com.welronix.marketingsauron.UserInfoHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportInfoListener extends FacebookBaseAsyncListener
{
	@Override
	public void onComplete(String response, Object state) {
		super.onComplete(response, state);

		try
		{
			JSONObject json = new JSONObject(response);
			
			if(json.has("error"))
			{
				Log.v("CSFacebook", "Got an error when getting basic user info: " + json.get("error"));
			}
			else
			{
				if(json.has("gender")) {
					UserInfoHelper.setGender(json.getString("gender"));
				}
				else {
					UserInfoHelper.setGender(null);
				}
				
				if(json.has("birthday")) {
					UserInfoHelper.setBirthday(json.getString("birthday"));
				}
				else {
					UserInfoHelper.setBirthday(null);
				}
				
				if(json.has("locale")) {
					UserInfoHelper.setLanguage(json.getString("locale"));
				}
				else {
					UserInfoHelper.setLanguage(null);
				}
				
				if(json.has("interests")) {
					// Interests arrive as an object whose data array holds entries with a name.
					// For example, two entries named A and B become the array {"A", "B"}.
					JSONArray interestsJSON = json.getJSONObject("interests").getJSONArray("data");
					String[] interests = new String[interestsJSON.length()];
					for(int index = 0; index < interestsJSON.length(); index++) {
						interests[index] = interestsJSON.getJSONObject(index).getString("name");
					}
					
					UserInfoHelper.setInterests(interests);
				}
				else {
					UserInfoHelper.setInterests(null);
				}
				
				if(json.has("political")) {
					UserInfoHelper.setPolitical(json.getString("political"));
				}
				else {
					UserInfoHelper.setPolitical(null);
				}
				
				if(json.has("education")) {
					// Education is a plain array, and only each entry's type string is kept, in
					// response order; an entry without type throws and stops the remaining fields.
					JSONArray educationJSON = json.getJSONArray("education");
					String[] education = new String[educationJSON.length()];
					for(int index = 0; index < educationJSON.length(); index++) {
						education[index] = educationJSON.getJSONObject(index).getString("type");
					}
					
					UserInfoHelper.setEducation(education);
				}
				else {
					UserInfoHelper.setEducation(null);
				}
				
				if(json.has("relationship_status")) {
					// The relationship status is passed to setMaritalStatus unchanged, with no
					// mapping of its values.
					UserInfoHelper.setMaritalStatus(json.getString("relationship_status"));
				}
				else {
					UserInfoHelper.setMaritalStatus(null);
				}
			}
		}
		catch(JSONException e)
		{
			Log.v("CSFacebook", "Report Info error " + e);
		}
	}
}
