/*
 * Reports the device's push token to an account server in the background and records whether that
 * worked. syncAccount starts a thread that opens two preference files. It stops early while any of
 * three pending-state flags is set or GameSettings.guid is null or empty; otherwise it calls
 * updatePin and stores 1 or 0 through saveServiceInfo. The request, URL and response fields are
 * scratch state for updatePin and are cleared after every call.
 */
package com.garnera.dranenix;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import app.codec2.GameSettings;
import app.net.HttpClient;

public class AccountSettings
{
	private SharedPreferences userPrefs = null;
	private SharedPreferences globalPrefs = null;
	
	private int serviceInfo = 0;
	private JSONObject request = null;
	private JSONObject response = null;
	private String url = null;
	
	private String globalId= null;
	private String userId = null;
	private String pin = null;
	private String channel = null;
	private String version = null;
	private String[] pendingFlags = null;
	
	/**
	 * Returns true only when a response arrives within three posts and its check field equals
	 * SUCCESS, ignoring case; any exception is logged and yields false.
	 */
	private boolean updatePin() 
	{
		request = new JSONObject();
		try
		{
			request.put("action","updatepin");
			request.put("uuid",GameSettings.uuid);
			request.put("guid", GameSettings.guid);
			request.put("uid", GameSettings.guid);
			request.put("device", "AP");
			request.put("pin", GameSettings.pushToken);
			request.put("channel", "wdsr");
			request.put("ver", "1.0.80");
			request.put("priority", "h");
			request.put("platform","lexcom");
			url = GameSettings.serverUrl("https://accounts.example/api/user?");
			
			//performs up to 3 attempts
			byte fail = 0;
			do
			{
				response=HttpClient.post(url, request);	
				fail++;
			}
			while (fail < 3 && response == null);
			
			return (response != null
					&& response.optString("check").equalsIgnoreCase("SUCCESS"));
		} 
		catch (Exception e)
		{
			MainActivity.logError(e);
		}
		finally
		{
			// The finally block runs after the return expression has been evaluated, so clearing
			// these fields does not change the value returned.
			url = null;
			request = null;
			response = null;
		}
		return false;
	}
	
	/**
	 * userPrefs is assigned only inside syncAccount's thread, so this must run after that
	 * assignment; commit writes synchronously and its boolean result is ignored.
	 */
	public void saveServiceInfo(int type)
	{
		SharedPreferences.Editor editPreference = null;
		editPreference = this.userPrefs.edit();
		this.serviceInfo = type;
		editPreference.putInt(GameSettings.PreferenceKey.LEXPRO_SERVICE_INFO.name(), this.serviceInfo);
		editPreference.commit();
	}
	
	protected void syncAccount(Context context)
	{
		final Context ctx  = context;
		new Thread()
		{
			public void run()
			{
				userPrefs = ctx.getSharedPreferences(
						GameSettings.PreferenceKey.USER_SETTINGS_FILE_NAME.name(), Context.MODE_PRIVATE);
				globalPrefs = ctx.getSharedPreferences(
						GameSettings.PreferenceKey.GLOBAL_ID_SETTINGS_FILE.name(), Context.MODE_PRIVATE);
				boolean pendingAssociation = globalPrefs.getBoolean(
						"pending_association", false);
				boolean mergePending = globalPrefs.getBoolean(
						"accounts_merge_condition", false);
				boolean conflictState = globalPrefs.getBoolean(
						"accounts_conflict_condition", false);
				if(pendingAssociation||mergePending||conflictState)
				{
					return;
				}
				else
				{
					
					String userGuid = GameSettings.guid;
					if(userGuid != null&&userGuid.length()>0)
					{
					}
					else
					{
						return;
					}
				}
				if(updatePin())
				{
					saveServiceInfo(1);
				}
				else
				{
					saveServiceInfo(0);
				}
				
				
			}
		}.start();
	}
	
}
