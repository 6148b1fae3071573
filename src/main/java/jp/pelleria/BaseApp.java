/*
 * Application base that sets up analytics, crash reporting and push notifications at startup and
 * exposes itself through a static getInstance. Adjust and Firebase start only when EventTracker
 * allows them, with Adjust using the production environment only for prod builds. Crashlytics
 * collection and the OneSignal setup run unconditionally. The Unity hooks here do nothing and
 * report Unity as disabled, for subclasses to override.
 */
package jp.pelleria;

import android.app.Application;
import android.os.Handler;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.onesignal.OneSignal;

import jp.pelleria.activities.Crz7UnityPlayerActivity;
import jp.pelleria.support.Environment;
import jp.pelleria.support.EventTracker;

public class BaseApp extends Application {
    public Handler mHandler;
    public Crz7UnityPlayerActivity mCurrentActivity;

    private static BaseApp instance;

    public static BaseApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (EventTracker.canUseAdjust()) {
            String adjustEnvironment = Environment.isProd() ? AdjustConfig.ENVIRONMENT_PRODUCTION : AdjustConfig.ENVIRONMENT_SANDBOX;
            Adjust.initSdk(new AdjustConfig(this, "ADJUST_APP_TOKEN", adjustEnvironment));
        }

        if (EventTracker.canUseFirebase()) {
            FirebaseApp.initializeApp(this);
        }

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);

        OneSignal.initWithContext(this);
        OneSignal.setAppId(BuildConfig.ONESIGNAL_APP_ID);

        OneSignal.setNotificationWillShowInForegroundHandler(null);

        OneSignal.unsubscribeWhenNotificationsAreDisabled(true);

        // getInstance returns null until this point, so callers must not use it before onCreate
        // completes.
        instance = this;
    }

    public boolean isUnityEnable() {
        return false;
    }

    public void setCurrentUnityActivity(Crz7UnityPlayerActivity activity) {}

    protected void receiveFromUnity(String resultCode, String parameter) {}
}
