/*
 * Starts the ad SDKs and shows the GDPR consent prompt. initializeSdk first starts Google Mobile
 * Ads and Audience Network. Two seconds later it configures AppLovin for MAX mediation with the
 * terms and privacy flow enabled, initializes it and calls the callback when that finishes; if
 * AppLovin is already initialized, the callback runs at once. checkConsentFlow only acts after
 * initialization. For users in a GDPR geography it shows the consent form unless a private
 * preference records an earlier error-free completion, and such a completion writes that
 * preference.
 */
package ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;

import com.applovin.sdk.AppLovinCmpError;
import com.applovin.sdk.AppLovinCmpService;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.ads.MobileAds;
import com.garnera.dranenix.MainActivity;
import com.garnera.dranenix.R;

public class ConsentManager {
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    static ConsentManager instance;
    final String statusKey = "statusCheck";

    public static ConsentManager getInstance() {
        if (instance == null) {
            instance = new ConsentManager();
        }
        return instance;
    }
    private AppLovinSdk.SdkInitializationListener createInitListener(
            MainActivity activity, InitializedCallback callback) {

        // The configuration passed in is ignored; the listener only forwards to the callback and
        // logs anything the callback throws, so the exception does not reach the SDK.
        return new AppLovinSdk.SdkInitializationListener() {

            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration config) {
                try {
                    if (callback != null) {
                        callback.onInitialized();
                    }
                } catch (Exception e) {
                    MainActivity.logError(e);
                }
            }
        };
    }
    private void configureAndInit(MainActivity activity, InitializedCallback callback) {


        // The SDK key is read from a string resource.
        AppLovinSdkInitializationConfiguration initConfig =
                AppLovinSdkInitializationConfiguration.builder(
                                activity.getResources().getString(R.string.applovin_max_sdk_key), activity)
                        .setMediationProvider("max")
                        .build();
        // The settings are changed before initialize is called below, so they are already in place
        // while initialization runs.
        AppLovinSdkSettings settings = AppLovinSdk.getInstance(activity).getSettings();
        settings.getTermsAndPrivacyPolicyFlowSettings().setEnabled(true);
        settings.getTermsAndPrivacyPolicyFlowSettings().setPrivacyPolicyUri(
                Uri.parse("https://www.appmaker.example/documents/game/privacy_policy.html"));


        AppLovinSdk.getInstance(activity).initialize(initConfig, createInitListener(activity, callback));
    }
    /**
     * Both calls share one try, so if the first throws, the second is skipped and only the error
     * is logged.
     */
    private void initializeAdNetworks(MainActivity activity) {
        try {
            MobileAds.initialize(activity);
            AudienceNetworkAds.initialize(activity);
        } catch (Exception e) {
            MainActivity.logError(e);
        }
    }
    /**
     * Defaults to true, so the prompt is due until saveConsentShown stores false.
     */
    private boolean shouldShowConsent(Context context) {
        return context.getSharedPreferences("gdprPref", android.content.Context.MODE_PRIVATE)
                .getBoolean("show_consent_dialog", true);
    }

    /**
     * Before initialization this does nothing, so it belongs after the initialization callback.
     * The event is logged right after the form is requested, not after the user finishes it.
     */
    public void checkConsentFlow(MainActivity activity) {
        try{
            if (AppLovinSdk.getInstance(activity).isInitialized()) {
                if (isGdprUser(activity)) {
                    if(shouldShowConsent(activity)) {
                        showCmpForExistingUser(activity);
                        activity.logFirebaseEvent("GDPR", "GDPR_Popup_Require");
                    }
                }
            }
        }
        catch (Exception e) {
            MainActivity.logError(e);
        }

    }
    /**
     * Reads the geography from the SDK configuration, which is meaningful only once initialization
     * has finished.
     */
    public boolean isGdprUser(MainActivity activity) {
        return (AppLovinSdk.getInstance(activity).getConfiguration().getConsentFlowUserGeography() == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR);
    }


    public void initializeSdk(MainActivity activity, InitializedCallback callback) {
        try {
            if (!AppLovinSdk.getInstance(activity).isInitialized()) {
                initializeAdNetworks(activity);

                // The no-argument Handler binds to the calling thread's Looper. Called from a
                // thread without one, it throws, the error is logged, and configureAndInit never
                // runs.
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                configureAndInit(activity, callback);
                            }
                        }, 2000);

            } else if (callback != null) {
                callback.onInitialized();
            }
        } catch (Exception e) {
            MainActivity.logError(e);
        }
    }


    public void showCmpForExistingUser(MainActivity activity) {
        try {
            AppLovinCmpService cmpService = AppLovinSdk.getInstance(activity).getCmpService();
            // A finishing activity cannot host the form, so nothing is shown and the flag stays
            // true.
            if (!activity.isFinishing()) {
                cmpService.showCmpForExistingUser(activity, new AppLovinCmpService.OnCompletedListener() {
                    @Override
                    public void onCompleted(final AppLovinCmpError error) {
                        // Only remember the prompt when no error occurred.
                        if (error == null) {
                            saveConsentShown(activity);
                        }
                    }
                });
            }
        } catch (Exception e) {
            MainActivity.logError(e);
        }
    }

    /**
     * apply persists in the background, but the in-memory preferences change at once, so
     * shouldShowConsent returns false right away.
     */
    public void saveConsentShown(Context context) {
        SharedPreferences settings = context.getSharedPreferences("gdprPref", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("show_consent_dialog", false);
        editor.apply();
    }

    public interface InitializedCallback {
        void onInitialized();
    }

}
