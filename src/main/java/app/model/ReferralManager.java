/*
 * Reads the Play install referrer once per install, keeps its UTM parameters in a private
 * SharedPreferences file, and may start a game from them. checkInstallReferrer is the entry point.
 * On its first call with a connected account, it fetches the referrer asynchronously, then parses,
 * stores and processes the parameters. On later calls it only processes what is already stored.
 * Processing needs all four UTM keys, strips hyphens from utm_campaign and, when utm_content is
 * "gr" in any case, hands off to applyCampaignCode, which clears the stored parameters.
 */
package app.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.garnera.dranenix.MainActivity;

import app.codec2.GameSettings.PreferenceKey;

import java.net.URLDecoder;
import java.util.HashMap;

public class ReferralManager {

  private static final String[] utmKeys = new String[]{
    "utm_source", "utm_medium", "utm_content", "utm_campaign"
  };

  private MainActivity activity;
  private SharedPreferences prefs;
  private String referrer = null;
  private String campaign = null;
  private InstallReferrerClient referrerClient;
  private InstallReferrerStateListener referrerListener;

  public ReferralManager(MainActivity activity) {
    this.activity = activity;
    prefs = activity.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE);
  }

  // A 12-character campaign code starts a game with that code
  private void applyCampaignCode() {
    // Any exception, such as campaign being null, jumps past the clearing, so the stored
    // parameters stay in place for the next processStoredParams call.
    try {
      if (campaign.length() == 12) {
        activity.startNewGame(campaign, false, null, activity.session.getDictionary(), null);
      }
      // Runs for campaigns of any length, so a code that is not 12 characters long is dropped and
      // never retried.
      clearReferralParams(activity);
    } catch (Exception e) {
    }
  }

  /**
   * Putting null removes each key, so loadReferralParams returns null afterwards; commit writes
   * synchronously.
   */
  public static void clearReferralParams(Context context) {
    SharedPreferences.Editor editor = context.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE).edit();
    editor.putString("utm_source", null);
    editor.putString("utm_medium", null);
    editor.putString("utm_content", null);
    editor.putString("utm_campaign", null);
    editor.commit();
  }

  public void checkInstallReferrer() {
    // Returning here leaves the check flag set, so the referrer is fetched on a later call once
    // the account is connected.
    if (!activity.accountManager.isConnected()) return;

    if (prefs.getBoolean(PreferenceKey.INSTALL_REFERRER_CHECK.name(), true)) {
      referrerClient = InstallReferrerClient.newBuilder(activity).build();
      referrerListener =  new InstallReferrerStateListener() {
        @Override
        public void onInstallReferrerSetupFinished(int responseCode) {
          switch (responseCode) {
            case InstallReferrerResponse.OK:
              try {
                ReferrerDetails response = referrerClient.getInstallReferrer();
                String referrerUrl = response.getInstallReferrer();
                if (referrerUrl != null) {
                  String decodedUrl = URLDecoder.decode(referrerUrl, "UTF-8");
                  HashMap<String, String> referrerParams = new HashMap<String, String>();
                  // Example: with utm_source and utm_medium also present,
                  // "utm_content=gr&utm_campaign=AB-CD-EF-GH-IJ-KL" maps utm_campaign to
                  // AB-CD-EF-GH-IJ-KL. Processing later reduces it to the 12 characters
                  // ABCDEFGHIJKL, which starts a game. A pair without a value after "=" is
                  // skipped.
                  for (String kv : decodedUrl.split("&")) {
                    String[] fields = kv.split("=");
                    if (fields.length > 1) {
                      referrerParams.put(fields[0], fields[1]);
                    }
                  }
                  storeReferralParams(activity, referrerParams);
                  processStoredParams();
                }
              }
              catch (Exception e) {
                MainActivity.logError(e);
              }
              if (referrerClient != null) {
                referrerClient.endConnection();
              }
              break;
            // Reconnects with the same listener; any other response code ends here without a retry
            // and without endConnection.
            case InstallReferrerResponse.SERVICE_DISCONNECTED:
              if (referrerClient != null && referrerListener != null) {
                referrerClient.startConnection(referrerListener);
              }
              break;
          }
        }

        @Override
        public void onInstallReferrerServiceDisconnected() {
        }
      };
      referrerClient.startConnection(referrerListener);
      // Set to false right after the connection starts and before any result arrives, so a failed
      // setup is not retried on later calls.
      prefs.edit().putBoolean(PreferenceKey.INSTALL_REFERRER_CHECK.name(), false).commit();
    } else {
      processStoredParams();
    }
  }

  // Returns null unless every UTM parameter is stored
  public static HashMap<String,String> loadReferralParams(Context context) {
    HashMap<String,String> referrerParams = new HashMap<>();
    SharedPreferences prefs = context.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE);
    for (String key : utmKeys) {
      String value = prefs.getString(key, null);
      if (value == null) return null;
      referrerParams.put(key, value);
    }
    return referrerParams;
  }

  public void processStoredParams() {
    HashMap<String,String> properties = loadReferralParams(activity);
    if (properties != null) {
      campaign = properties.get("utm_campaign");
      if (campaign != null) {
        campaign = campaign.replace("-", "");
      }
      String code = properties.get("utm_content");
      if (code != null && code.equalsIgnoreCase("gr")) {
        applyCampaignCode();
      }
    }
  }

  public void storeReferralParams(Context context, HashMap<String,String> referrerParams) {
    SharedPreferences prefs = context.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    for (String key : utmKeys) {
      String value = referrerParams.get(key);
      // Keys absent from the referrer keep any value stored earlier.
      if (value != null) editor.putString(key, value);
    }
    editor.commit();
  }

}
