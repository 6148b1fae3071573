/*
 * Application subclass that turns string messages from Unity into calls on the current Unity
 * player activity. receiveFromUnity posts each message to the app's handler, matches the result
 * code against a fixed list and calls the matching activity method. Some branches reply to Unity
 * through sendMsgToUnity once an HTTP request, size query or download finishes. The activity comes
 * from setCurrentUnityActivity and is checked for null when the posted code runs, not when the
 * message arrives. Codes that match nothing fall through to the activity's own receiveFromUnity.
 */
package jp.pelleria;

import jp.pelleria.activities.Crz7UnityPlayerActivity;
import jp.pelleria.support.HttpRequest;

import org.json.JSONException;

public class App extends BaseApp {
    @Override
    public void setCurrentUnityActivity(Crz7UnityPlayerActivity activity) {
        this.mCurrentActivity = activity;
    }

    @Override
    public boolean isUnityEnable() {
        // Unity support follows the build flag here, where BaseApp always reports false.
        return BuildConfig.USE_UNITY;
    }

    @Override
    protected void receiveFromUnity(final String resultCode, final String parameter) {
        // Work is posted to mHandler so the activity is used on that handler's thread, and the
        // null checks below see the activity as it is when the runnable runs, not when Unity sent
        // the message.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // resultCode must not be null since equals is called on it; the first matching
                // code wins, and each branch also needs a current activity. Here a parameter of
                // "true" disables Unity input and anything else enables it, the reverse of the
                // EnableUnityInput branch.
                if (resultCode.equals("DisplayUnityInputEnableButton") && mCurrentActivity != null) {
                    mCurrentActivity.enableUnityInput(!parameter.equals("true"));
                } else if (resultCode.equals("HiddenUnityInputEnableButton") && mCurrentActivity != null) {
                    mCurrentActivity.enableUnityInput(false);
                    mCurrentActivity.HiddenEnableUnityInputButton();
                } else if (resultCode.equals("EnableUnityInput") && mCurrentActivity != null) {
                    mCurrentActivity.enableUnityInput(parameter.equals("true"));
                } else if (resultCode.equals("PingToNative") && mCurrentActivity != null) {
                    mCurrentActivity.sendMsgToUnity("PingToNative","call from android native");
                } else if (resultCode.equals("ChangeNextViewController") && mCurrentActivity != null) {
                    mCurrentActivity.changeNextViewController();
                } else if (resultCode.equals("Success") && mCurrentActivity != null) {
                    // Success ends the Unity session: input and display are turned off before the
                    // parameter is passed on, then BGM resumes and silent mode is cleared.
                    mCurrentActivity.enableUnityInput(false);
                    mCurrentActivity.setUnityDisplay(false);
                    mCurrentActivity.receiveSuccessFromUnity(parameter);
                    mCurrentActivity.resumeBGM();
                    mCurrentActivity.setIsSilent(false);
                } else if (resultCode.equals("SuccessRedirect") && mCurrentActivity != null) {
                    // SuccessRedirect passes false and does not call displayWebView, where
                    // RedirectNativeWebView passes true and then shows the web view.
                    mCurrentActivity.loadRequestWebView(parameter, false);
                } else if (resultCode.equals("PlaySound") && mCurrentActivity != null) {
                    mCurrentActivity.playSound(parameter);
                } else if (resultCode.equals("PauseBGM") && mCurrentActivity != null) {
                    mCurrentActivity.pauseBGM();
                } else if (resultCode.equals("PauseSE") && mCurrentActivity != null) {
                    mCurrentActivity.pauseSE();
                } else if (resultCode.equals("PauseCV") && mCurrentActivity != null) {
                    mCurrentActivity.pauseCV();
                } else if (resultCode.equals("PauseCVEX") && mCurrentActivity != null) {
                    mCurrentActivity.pauseCVEX();
                } else if (resultCode.equals("ResumeBGM") && mCurrentActivity != null) {
                    mCurrentActivity.resumeBGM();
                } else if (resultCode.equals("ResumeSE") && mCurrentActivity != null) {
                    mCurrentActivity.resumeSE();
                } else if (resultCode.equals("ResumeCV") && mCurrentActivity != null) {
                    mCurrentActivity.resumeCV();
                } else if (resultCode.equals("ResumeCVEX") && mCurrentActivity != null) {
                    mCurrentActivity.resumeCVEX();
                } else if (resultCode.equals("FadeInEnd") && mCurrentActivity != null) {
                    mCurrentActivity.fadeInEnd();
                } else if (resultCode.equals("SyncNativeSetting") && mCurrentActivity != null) {
                    mCurrentActivity.syncNativeSettingToUnity();
                } else if (resultCode.equals("ClearCache") && mCurrentActivity != null) {
                    mCurrentActivity.clearCache();
                } else if (resultCode.equals("RedirectNativeWebView") && mCurrentActivity != null) {
                    mCurrentActivity.loadRequestWebView(parameter, true);
                    mCurrentActivity.displayWebView(true);
                } else if (resultCode.equals("Maintenance") && mCurrentActivity != null) {
                    mCurrentActivity.inMaintenance();
                } else if (resultCode.equals("SetCookieString") && mCurrentActivity != null) {
                    // The parameter must hold at least one comma: for "a,b,c" the activity gets
                    // "a" and "b", and text after the second comma is dropped.
                    String[] data = parameter.split(",");
                    mCurrentActivity.setCookieString(data[0], data[1]);
                } else if (resultCode.equals("RequestHttpGet") && mCurrentActivity != null) {
                    // The response object is turned into a string and sent to Unity as
                    // RequestHttpGetSuccess; a failure sends the exception message as
                    // RequestHttpGetFailed.
                    new HttpRequest(getApplicationContext()).asyncGetRequest(parameter, null, object -> {
                        mCurrentActivity.sendMsgToUnity("RequestHttpGetSuccess", object.toString());
                    }, (e) -> {
                        mCurrentActivity.sendMsgToUnity("RequestHttpGetFailed", e.getMessage());
                    });
                } else if (resultCode.equals("GetNativeDownloadSize") && mCurrentActivity != null) {
                    mCurrentActivity.getNativeDownloadSize((object) -> {
                        try {
                            // Only data.size is read from the response, so for
                            // {"data":{"size":1024}} Unity receives "1024". A missing key or a
                            // non-integer size lands in the catch and is reported as a failure
                            // carrying the exception text.
                            int size = object.getJSONObject("data").getInt("size");
                            mCurrentActivity.sendMsgToUnity("GetNativeDownloadSizeSuccess", String.valueOf(size));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mCurrentActivity.sendMsgToUnity("GetNativeDownloadSizeFailed", e.getLocalizedMessage());
                        }
                    }, (e) -> {
                        mCurrentActivity.sendMsgToUnity("GetNativeDownloadSizeFailed", "GetNativeDownloadSize error.");
                    });
                } else if (resultCode.equals("NativeDownload") && mCurrentActivity != null) {
                    // Success sends an empty payload, and failures send a fixed message without
                    // the error details.
                    mCurrentActivity.nativeDownload(()->{
                        mCurrentActivity.sendMsgToUnity("NativeDownloadSuccess", "");
                    }, (e) -> {
                        mCurrentActivity.sendMsgToUnity("NativeDownloadFailed", "NativeDownload error.");
                    });
                } else if (resultCode.equals("unityIsReady") && mCurrentActivity != null) {
                    mCurrentActivity.unityIsReady();
                } else if (mCurrentActivity != null) {
                    mCurrentActivity.receiveFromUnity(resultCode, parameter);
                }
            }
        });
    }
}
