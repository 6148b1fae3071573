/*
 * Drives the game's page handling and checks what each page, Unity call or WebView callback leads
 * to: sound and settings commands, stored cookies, the web-file cache, network-error retries,
 * back-key history, push permission, outside links, the review flow, the loading overlay, the file
 * chooser and debug pages. Each test starts the activity through the base class with launch, or
 * with started when the audio players must exist. Pages are then fed in through the base class's
 * finish and follow helpers. Results are read back from the preferences in sp, the loaded URL,
 * messages sent to Unity, dialogs or the cache directory. All tests share the base class's
 * activity, webView, client, sp and mock-server fields, so steps inside a test must stay in their
 * order.
 */
package jp.pelleria;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.android.play.core.review.ReviewManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import jp.pelleria.audio.AudioPlayerBase;
import okhttp3.mockwebserver.MockResponse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9-11, 16-18, 21-24, 27, 28 and 30: what pages, the back key and the WebView start. */
public class PagesTest extends AppTestBase {
    /** Starts the game with its audio players made. */
    private void started() {
        launchGame();
        // The status listener being set is what this helper waits on before a test touches the
        // players; unityPausesEachPlayer reads the player fields right after it.
        await(() -> AudioPlayerBase.getStatusListener() != null);
    }

    /**
     * Builds a bare GET request with no headers, no redirect and no gesture. mainFrame decides
     * whether the client treats it as a page load (networkError passes true) or as a sub-resource
     * (the cache test passes false).
     */
    private static WebResourceRequest resource(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    private void networkError() {
        // The failed URL is always /mypage/index whatever page was last finished; the retry test
        // shows that the retry goes to the last finished page, not to this URL.
        client.onReceivedError(webView, resource(url("/mypage/index"), true), new WebResourceError() {
            public int getErrorCode() {
                return -2;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        });
        // Idles so the client's follow-up work, such as a scheduled retry or the dialog, has run
        // before the caller checks.
        idle();
    }

    private void clickDialog(String tag, int which) {
        // The dialog fragment must be committed before the tag lookup; if no fragment has the tag,
        // the cast and the getDialog call fail the test with an exception.
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        ((AlertDialog) fragment.getDialog()).getButton(which).performClick();
        // Lets the button's handler, for example a Reboot message to Unity, finish before the
        // caller asserts.
        idle();
    }

    private Object field(String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the activity's own class and not at its superclasses, so
        // a player field moved up the class tree throws NoSuchFieldException here.
        Field field = activity.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity);
    }

    @Test
    public void soundPagesAndUnityPlaySoundSendTheTriggerToUnityOnceTheGameStarted() {
        // Before the game has started, a sound trigger page is not forwarded.
        launch();
        finish(url("/quest/index?SEcheck{others_00002}"));
        assertFalse(sentToUnity("PlaySound:SEcheck{others_00002}"));

        started();
        // All four trigger kinds are forwarded as PlaySound with the query text unchanged,
        // including the file name inside the CVEX braces.
        for (String trigger : new String[]{"SEcheck{others_00002}", "BGMcheck{MUSIC_3_START}", "CVcheck{voice_12}", "CVEXcheck{ex_01.mp3}"}) {
            finish(url("/quest/index?" + trigger));
            assertTrue(trigger, sentToUnity("PlaySound:" + trigger));
        }
        // The log is cleared so that the next check sees only what the direct Unity call produced.
        ShadowLog.clear();
        unity("PlaySound", "SEcheck{others_00001}");
        assertTrue(sentToUnity("PlaySound:SEcheck{others_00001}"));

        // Empty braces give an empty argument ("stopBGM:"), while stopSound passes what is inside
        // its braces.
        finish(url("/quest/index?stopBGM{}"));
        assertTrue(sentToUnity("stopBGM:"));
        finish(url("/quest/index?stopSound{1_0_1_1}"));
        assertTrue(sentToUnity("stopSound:1_0_1_1"));
    }

    @Test
    public void unityPausesEachPlayer() throws ReflectiveOperationException {
        started();
        // Each row pairs a private player field of the activity with the Unity command that must
        // pause it.
        String[][] players = {{"bgmPlayer", "PauseBGM"}, {"sePlayer", "PauseSE"}, {"cvPlayer", "PauseCV"}, {"cvexPlayer", "PauseCVEX"}};
        for (String[] player : players) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            // The player is put in STARTED, so a PAUSED state afterwards shows that the command
            // reached this exact player.
            shadowOf(mediaPlayer).setState(ShadowMediaPlayer.State.STARTED);
            ((AudioPlayerBase) field(player[0])).setPlayer(mediaPlayer);
            unity(player[1], "");
            assertEquals(player[1], ShadowMediaPlayer.State.PAUSED, shadowOf(mediaPlayer).getState());
        }
    }

    @Test
    public void soundSwitchPagesStoreThePreferenceAndConfigureUnity() {
        started();
        // One query carries three switches joined by &; each one is stored under its own key and
        // sent to Unity as its own Configure message.
        finish(url("/others/settings?BGM_OFF&SE_OFF&CV_ON"));

        assertFalse(sp.getBoolean("playBGM", true));
        assertFalse(sp.getBoolean("playSE", true));
        assertTrue(sp.getBoolean("playCV", false));
        assertTrue(sentToUnity("Configure:configure{BGM_OFF}"));
        assertTrue(sentToUnity("Configure:configure{SE_OFF}"));
        assertTrue(sentToUnity("Configure:configure{CV_ON}"));
        // The sync is asked for after the switches are stored, so its reply is checked against the
        // new values.
        unity("SyncNativeSetting", "");
        assertTrue(sentToUnity("SyncNativeSetting:0,1"));
    }

    @Test
    public void hardwareAccelerationPageStoresItAndReloadsTheSettings() {
        started();
        // Turning hardware acceleration off stores false, shows a toast and reloads the settings
        // page with the current state in its query. BGM and SE read ON because nothing turned them
        // off in this test.
        finish(url("/others/settings?HW_OFF"));

        assertFalse(sp.getBoolean("isHardwareAccelerated", true));
        assertEquals("Hardware acceleration: off", ShadowToast.getTextOfLatestToast());
        assertEquals(url("/others/settings?BGM=ON&SE=ON&HW=OFF"), loadedUrl());

        // Once a sound download has been recorded, the rebuilt settings query also carries CV=ON;
        // that is the only difference from the first reload.
        sp.edit().putString("resourceLastDownloaded_sounds", "voice_1.mp3").commit();
        assertTrue(follow(url("/others/settings")));
        assertEquals(url("/others/settings?BGM=ON&SE=ON&HW=OFF&CV=ON"), loadedUrl());
    }

    @Test
    public void loginPagesStoreTheCookiesAndTheTopPageThenGoesToLogin() {
        started();
        CookieManager.getInstance().setCookie(url("/home/index"), "appToken=tok-1");
        CookieManager.getInstance().setCookie(url("/home/index"), "userId=42");
        // The cookies already exist, but a mypage load does not copy them; only the home page
        // does.
        finish(url("/mypage/index"));
        assertNull(sp.getString("appToken", null));

        finish(url("/home/index"));
        assertEquals("tok-1", sp.getString("appToken", null));
        assertEquals("42", sp.getString("userId", null));
        String cookieString = sp.getString("cookieString", null);
        assertTrue(cookieString.contains("appToken=tok-1"));

        ShadowLog.clear();
        // With a stored token, the top page is replaced by appLogin carrying that token, and the
        // stored cookie string is sent to Unity.
        assertTrue(follow(url("/top/index?app-ver=33")));
        assertEquals(url("/app/top/appLogin?token=tok-1"), loadedUrl());
        assertTrue(sentToUnity("SendNativeCookieInfo:" + cookieString));

        // The argument is "target URL,cookie", split at the comma; the cookie is then set for that
        // URL.
        unity("SetCookieString", url("/") + ",lang=ja");
        assertTrue(CookieManager.getInstance().getCookie(url("/")).contains("lang=ja"));

        // The token ends in "==" and a bare "consent" cookie has no "=" at all. The assertion
        // needs the whole text after the first "=" kept as the value, and it needs the valueless
        // cookie not to break the reading.
        CookieManager.getInstance().setCookie(url("/home/index"), "appToken=dG9r==");
        CookieManager.getInstance().setCookie(url("/home/index"), "consent");
        finish(url("/home/index"));
        assertEquals("dG9r==", sp.getString("appToken", null));
    }

    @Test
    public void webFilesAreCachedPerQueryAndServedFromTheCache() throws IOException {
        answers.put("/img/a.png", new MockResponse().setBody("PNG-DATA"));
        answers.put("/js/app.js", new MockResponse().setBody("JS-DATA"));
        launch();
        // Cached files go under this folder, one subfolder per query string.
        File cache = new File(activity.getCacheDir(), "crz7");

        // The first request for an uncached file only starts a fetch. With no query, the file
        // lands under "no-param", at the URL's path.
        client.shouldInterceptRequest(webView, resource(url("/img/a.png"), false));
        await(() -> new File(cache, "no-param/img/a.png").exists());
        // The second request is answered from the cached file, with the MIME type taken from the
        // extension.
        WebResourceResponse png = client.shouldInterceptRequest(webView, resource(url("/img/a.png"), false));
        assertEquals("image/png", png.getMimeType());
        assertEquals("PNG-DATA", new String(png.getData().readAllBytes(), StandardCharsets.UTF_8));

        // The query "v=3" becomes the folder name. Here the first request for the script already
        // returns its data.
        WebResourceResponse js = client.shouldInterceptRequest(webView, resource(url("/js/app.js?v=3"), false));
        assertEquals("text/javascript", js.getMimeType());
        assertEquals("JS-DATA", new String(js.getData().readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(new File(cache, "v=3/js/app.js").exists());

        // The request count is taken first so that any fetch started by the next two calls would
        // show up after idleFor.
        int served = server.getRequestCount();
        // Neither the .html page nor a query containing "../" is intercepted or fetched. The
        // second must not create a folder outside the cache directory either.
        assertNull(client.shouldInterceptRequest(webView, resource(url("/mypage/index.html"), false)));
        assertNull(client.shouldInterceptRequest(webView, resource(url("/a.png?../../escape"), false)));
        idleFor(200);
        assertEquals(served, server.getRequestCount());
        assertFalse(new File(activity.getCacheDir().getParentFile(), "escape").exists());
    }

    @Test
    public void networkErrorRetriesWithTheLastReferrerThenOffersTheTitle() {
        launch();
        // Before ChangeNextViewController is called, an error is not retried: nothing is loaded
        // within two seconds.
        finish(url("/mypage/index"));
        networkError();
        idleFor(2000);
        assertNull(loadedUrl());

        // After this call, each error reloads the last finished page with that page as the
        // Referer.
        unity("ChangeNextViewController", "");
        finish(url("/quest/index"));
        // Calling onPageFinished after each retry does not reset the count: five retries in a row
        // are made, and the sixth error opens the dialog instead.
        for (int retry = 1; retry <= 5; retry++) {
            // Loading a blank page first makes the next loadedUrl assertion prove that the retry
            // made a new load.
            webView.loadUrl("about:blank");
            networkError();
            idleFor(2000);
            assertEquals(url("/quest/index"), loadedUrl());
            assertEquals(url("/quest/index"), shadowOf(webView).getLastAdditionalHttpHeaders().get("Referer"));
            client.onPageFinished(webView, url("/quest/index"));
        }
        networkError();
        assertEquals(activity.getString(R.string.dialog_message_network_body), dialog("backToTitle"));
        clickDialog("backToTitle", DialogInterface.BUTTON_POSITIVE);
        assertTrue(sentToUnity("Reboot:"));
    }

    @Test
    public void backKeyGoesToUnityOrBackThroughHistorySkippingRepeatsAndUnityPages() {
        started();
        // History is mypage, list, list, detail. Back lands on index 1 because the repeated
        // /quest/list at index 2 is skipped.
        for (String path : new String[]{"/mypage/index", "/quest/list", "/quest/list", "/quest/detail"}) {
            shadowOf(webView).pushEntryToHistory(url(path));
        }
        pressBack();
        assertEquals(1, webView.copyBackForwardList().getCurrentIndex());
        assertEquals(url("/quest/list"), webView.copyBackForwardList().getCurrentItem().getUrl());

        // Fresh game. The entry before the repeat carries a sendMsgToUnity command, so once the
        // repeat and that Unity page are skipped there is nowhere to go, and the current entry
        // stays.
        launchGame();
        for (String path : new String[]{"/gacha/top?sendMsgToUnity{openGachaScene}", "/card/list", "/card/list#sort"}) {
            shadowOf(webView).pushEntryToHistory(url(path));
        }
        pressBack();
        assertEquals(url("/card/list#sort"), webView.copyBackForwardList().getCurrentItem().getUrl());

        // While the last finished page holds an openPageToUnity command, back is sent to Unity as
        // PushBackButton instead of moving through history.
        finish(url("/mypage/index?openPageToUnity{Gacha:1}"));
        ShadowLog.clear();
        pressBack();
        assertTrue(sentToUnity("PushBackButton:"));
    }

    @Test
    public void backKeyAtTheRootAsksToFinishAndYesReboots() {
        started();
        // With a single history entry there is nothing to go back to, so back asks whether to
        // finish; yes sends Reboot.
        shadowOf(webView).pushEntryToHistory(url("/home/index"));
        pressBack();
        assertEquals(activity.getString(R.string.dialog_message_confirm_finish), dialog("confirmFinish"));
        clickDialog("confirmFinish", DialogInterface.BUTTON_POSITIVE);
        assertTrue(sentToUnity("Reboot:"));
    }

    @Test
    public void pushPagesAskForThePermissionAndSendTheStoredPushValues() {
        launch();
        sp.edit().putString("pushType", "3").putString("pushUserId", "user-9").commit();
        // PUSH_CHECK_ON asks for POST_NOTIFICATIONS and loads the registration page with ptype and
        // puid read from the stored pushType and pushUserId.
        assertTrue(follow(url("/others/push?pushCheck{PUSH_CHECK_ON}")));
        ShadowActivity.PermissionsRequest permission = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, permission.requestedPermissions);
        Uri sent = Uri.parse(loadedUrl());
        assertEquals("/app/send/registerPushUserId", sent.getPath());
        assertEquals("3", sent.getQueryParameter("ptype"));
        assertEquals("user-9", sent.getQueryParameter("puid"));

        // The OFF form loads the same path with no query.
        assertTrue(follow(url("/others/push?PUSH_CHECK_OFF")));
        assertEquals(url("/app/send/registerPushUserId"), loadedUrl());

        // A fresh activity, so an earlier permission request cannot satisfy the next assertion.
        launch();
        finish(url("/others/push?confirmNotifications{}"));
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void outsideLinksStartTheirApps() {
        launch();
        // mailto links open with ACTION_SENDTO and the activity finishes; market links use
        // ACTION_VIEW and also finish.
        assertTrue(follow("mailto:support@example.com"));
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@example.com", mail.getDataString());
        assertTrue(activity.isFinishing());

        launch();
        assertTrue(follow("market://details?id=jp.pelleria"));
        Intent market = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=jp.pelleria", market.getDataString());
        assertTrue(activity.isFinishing());

        // Any other scheme is opened with ACTION_VIEW, but the activity keeps running.
        launch();
        assertTrue(follow("line://msg/text/hello"));
        Intent custom = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, custom.getAction());
        assertEquals("line://msg/text/hello", custom.getDataString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void reviewPageLaunchesTheReviewFlow() {
        launch();
        finish(url("/mypage/index?forceRequestReview{}"));
        // The review flow is detected only through the entry it leaves under ReviewManager's log
        // tag.
        assertTrue(ShadowLog.getLogsForTag(ReviewManager.LOG_TAG).stream().anyMatch(item -> item.msg.equals("launchReviewFlow MainActivity")));
    }

    @Test
    public void unityAndPagesClearTheCaches() throws IOException {
        launch();
        File cache = activity.getCacheDir();
        // Files in two cache subfolders; the deleteCache page must empty the folder while keeping
        // it, since list returns an empty array rather than null.
        for (String path : new String[]{"crz7/v=1/a.png", "crz7/no-param/b.png"}) {
            File file = new File(cache, path);
            assertTrue(file.getParentFile().mkdirs());
            assertTrue(file.createNewFile());
        }
        finish(url("/others/settings?deleteCache{}"));
        assertArrayEquals(new String[0], new File(cache, "crz7").list());

        assertTrue(new File(cache, "crz7/v=2").mkdirs());
        assertTrue(new File(cache, "other.bin").createNewFile());
        // ClearCache from Unity empties the whole cache directory, including files outside the
        // web-file folder.
        unity("ClearCache", "");
        assertArrayEquals(new String[0], cache.list());
    }

    @Test
    public void loadingOverlayShowsWhileAPageLoadsOnceUnityIsReady() {
        launch();
        // Before unityIsReady, following a page does not show the overlay.
        follow(url("/mypage/index"));
        assertFalse(visible(R.id.loadingLayout));

        unity("unityIsReady", "");
        // Once Unity is ready, the overlay shows from follow until finish.
        follow(url("/quest/index"));
        assertTrue(visible(R.id.loadingLayout));
        finish(url("/quest/index"));
        assertFalse(visible(R.id.loadingLayout));
    }

    @Test
    public void fileChooserStartsThePickerAndHandsBackTheChosenFiles() {
        launch();
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        ValueCallback<Uri[]> callback = chosen::set;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return MODE_OPEN_MULTIPLE;
            }

            public String[] getAcceptTypes() {
                return new String[]{"image/*"};
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
            }
        };

        // Because of MODE_OPEN_MULTIPLE the picker gets EXTRA_ALLOW_MULTIPLE and is started for
        // result with request code 101.
        assertTrue(chrome.onShowFileChooser(webView, callback, params));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(101, picker.requestCode);
        assertTrue(picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Clip data wins here: both items come back in order through the callback.
        Intent result = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://media/1"));
        clip.addItem(new ClipData.Item(Uri.parse("content://media/2")));
        result.setClipData(clip);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        assertEquals(Arrays.asList(Uri.parse("content://media/1"), Uri.parse("content://media/2")), Arrays.asList(chosen.get()));

        chrome.onShowFileChooser(webView, callback, params);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // With no clip data, the single data Uri is handed back as a one-item array.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/3")));
        assertArrayEquals(new Uri[]{Uri.parse("content://media/3")}, chosen.get());

        chrome.onShowFileChooser(webView, callback, params);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled pick hands null to the callback.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen.get());

        // The chooser opens, then a new activity gets the result; with no assertion, the test
        // passes as long as nothing throws.
        chrome.onShowFileChooser(webView, callback, params);
        launch();
        shadowOf(activity).callOnActivityResult(101, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/4")));
    }

    @Test
    public void debugPagesClearThePreferencesAndSetTheBonusId() {
        launch();
        // The bonus id is read both from literal braces and from their percent-encoded form (%7B,
        // %7D).
        finish(url("/debug/index?setBonusId{7}"));
        assertEquals(7, sp.getInt("bonusId", 0));
        finish(url("/debug/index?setBonusId%7B8%7D"));
        assertEquals(8, sp.getInt("bonusId", 0));

        // resetSP removes every stored preference.
        finish(url("/debug/index?resetSP{}"));
        assertTrue(sp.getAll().isEmpty());
    }
}
