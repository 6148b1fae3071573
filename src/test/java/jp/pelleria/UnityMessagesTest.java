/*
 * Tests drive the app with the messages Unity would send, through unity(name, payload), and check
 * three things: the replies sent back to Unity, the state of the Unity layer and its view, and the
 * page the WebView loads. The Unity layer is found as the TouchSkippableFrameLayout child of the
 * activity's content view, and the Unity view is that layer's first child. Message order matters,
 * because several behaviours depend on it: FadeInEnd hides Unity and sendMsgToUnity pages are
 * relayed only after ChangeNextViewController. Network-backed messages are answered from the
 * answers map by the mock web server. Their replies arrive asynchronously, so the tests wait for
 * them with await.
 */
package jp.pelleria;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import jp.pelleria.util.TouchSkippableFrameLayout;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6-8 and 12-15: what Unity asks of the app, and pages that talk to Unity. */
public class UnityMessagesTest extends AppTestBase {
    /**
     * Scans only the content view's direct children and returns the first
     * TouchSkippableFrameLayout. If the layer was never added, the test fails with an
     * AssertionError instead of getting null.
     */
    private TouchSkippableFrameLayout unityLayer() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof TouchSkippableFrameLayout) {
                return (TouchSkippableFrameLayout) content.getChildAt(i);
            }
        }
        throw new AssertionError("no Unity layer");
    }

    /**
     * The visibility checks in the tests rely on the Unity view being the layer's first child.
     */
    private View unityView() {
        return unityLayer().getChildAt(0);
    }

    /**
     * Feeds a synthetic ACTION_DOWN at (10,10) to the layer's interceptor. True means the layer
     * takes the event away from its Unity child, and the tests read that as the touch passing
     * through Unity.
     */
    private boolean touchPassesThroughUnity() {
        long now = SystemClock.uptimeMillis();
        return unityLayer().onInterceptTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    /**
     * Assumes the button's layout is the content view's last child and the button is that layout's
     * first child. This holds right after CreateUnityInputEnableButton in the test below.
     */
    private Button enableUnityButton() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        ViewGroup layout = (ViewGroup) content.getChildAt(content.getChildCount() - 1);
        return (Button) layout.getChildAt(0);
    }

    @Test
    public void unityInputLayerLetsTouchesThroughOrToUnityAndDrivesTheEnableButton() {
        launch();
        // false makes the layer intercept touches and true hands them to Unity, and each message
        // is checked straight after it is sent.
        unity("EnableUnityInput", "false");
        assertTrue(touchPassesThroughUnity());
        unity("EnableUnityInput", "true");
        assertFalse(touchPassesThroughUnity());

        unity("CreateUnityInputEnableButton", "");
        Button button = enableUnityButton();
        assertEquals("EnableUnity", button.getText().toString());
        // Showing the enable button also switches Unity input off (touches pass through), and
        // hiding it switches input back on, so the button and the input state move together.
        unity("DisplayUnityInputEnableButton", "true");
        assertTrue(touchPassesThroughUnity());
        assertEquals(View.VISIBLE, button.getVisibility());
        unity("DisplayUnityInputEnableButton", "false");
        assertFalse(touchPassesThroughUnity());
        assertEquals(View.INVISIBLE, button.getVisibility());

        unity("DisplayUnityInputEnableButton", "true");
        // HiddenUnityInputEnableButton only hides the button, and the click below still reaches
        // its handler.
        unity("HiddenUnityInputEnableButton", "");
        assertEquals(View.INVISIBLE, button.getVisibility());
        // Clearing the log means the OpenDebugLuncher message can only come from this click.
        ShadowLog.clear();
        button.performClick();
        assertTrue(sentToUnity("OpenDebugLuncher:true"));
    }

    @Test
    public void successLoadsTheLastRequestedPageAndHidesUnity() {
        launchGame();
        // follow gives false for /mypage/index, and Success then loads that same URL, so the app
        // keeps the last requested page.
        assertFalse(follow(url("/mypage/index")));
        unity("EnableUnityInput", "true");
        // Input is turned on first so that the check below proves Success switches touches back to
        // passing through Unity.
        unity("Success", "");
        assertEquals(url("/mypage/index"), loadedUrl());
        assertTrue(touchPassesThroughUnity());

        // With the URL now in the WebView history, a second Success is answered with
        // FadeInCurrent.
        shadowOf(webView).pushEntryToHistory(url("/mypage/index"));
        ShadowLog.clear();
        unity("Success", "");
        assertTrue(sentToUnity("FadeInCurrent:"));
    }

    @Test
    public void redirectsLoadRelativeOrAbsoluteUrlsAndPingIsAnswered() {
        launchGame();
        // A relative path is resolved against the test server, giving the same URL that
        // url("/gacha/index") builds.
        unity("SuccessRedirect", "/gacha/index");
        assertEquals(url("/gacha/index"), loadedUrl());

        unity("unityIsReady", "");
        // An absolute URL on another host is loaded exactly as given, and the main layout is
        // shown.
        unity("RedirectNativeWebView", "https://other.example/news");
        assertEquals("https://other.example/news", loadedUrl());
        assertTrue(visible(R.id.mainLayout));

        // PingToNative is answered with a fixed text.
        unity("PingToNative", "");
        assertTrue(sentToUnity("PingToNative:call from android native"));
    }

    @Test
    public void fadeInEndHidesUnityOnlyAfterTheGameStarted() {
        launch();
        // Before ChangeNextViewController, FadeInEnd leaves the Unity view visible.
        unity("FadeInEnd", "");
        assertEquals(View.VISIBLE, unityView().getVisibility());

        // After ChangeNextViewController, FadeInEnd sets the Unity view GONE rather than
        // INVISIBLE, and touches pass through.
        unity("ChangeNextViewController", "");
        unity("FadeInEnd", "");
        assertEquals(View.GONE, unityView().getVisibility());
        assertTrue(touchPassesThroughUnity());
    }

    @Test
    public void maintenanceBeforeTheGameStartedBlanksUnityAndOpensTheGame() {
        launch();
        // Before the game starts, Maintenance blanks Unity and loads the top page with app-ver=33,
        // an empty cid and unity=1, and it sends no Reboot.
        unity("Maintenance", "");
        assertTrue(sentToUnity("Blank:"));
        assertEquals(url("/top/index?app-ver=33&cid=&unity=1"), loadedUrl());
        assertTrue(visible(R.id.mainLayout));
        assertFalse(sentToUnity("Reboot:"));
    }

    @Test
    public void maintenanceOrFailureAfterTheGameStartedRebootsUnity() {
        // Once the game has started, Maintenance and Failed must behave alike. Unity reboots and
        // stays visible, the page is blanked by script, the start-up layout returns and Unity
        // takes touches again.
        for (String code : new String[]{"Maintenance", "Failed"}) {
            launchGame();
            unity("FadeInEnd", "");
            // Clearing drops the messages from launch, so the Reboot found below must come from
            // this code.
            ShadowLog.clear();
            unity(code, "");
            assertTrue(code, sentToUnity("Reboot:"));
            assertEquals(View.VISIBLE, unityView().getVisibility());
            assertEquals("document.documentElement.innerHTML='<html></html>';", shadowOf(webView).getLastEvaluatedJavascript());
            assertTrue(visible(R.id.startUpLayout));
            assertFalse(touchPassesThroughUnity());
        }
    }

    @Test
    public void httpGetIsRelayedToUnity() {
        // answers maps a request path to the mock server's reply, and the JSON body is relayed to
        // Unity unchanged.
        answers.put("/api/user/status", json("{\"stamina\":5}"));
        launch();
        // The path is given without a leading slash here and with one below, and both reach
        // /api/user/status.
        unity("RequestHttpGet", "api/user/status");
        await(() -> sentToUnity("RequestHttpGetSuccess:{\"stamina\":5}"));

        answers.put("/api/user/status", new MockResponse().setResponseCode(500).setBody("{}"));
        unity("RequestHttpGet", "/api/user/status");
        // A 500 only has to produce some RequestHttpGetFailed message; its text is not checked.
        await(() -> toUnity().stream().anyMatch(m -> m.startsWith("receiveFromNative RequestHttpGetFailed:")));
    }

    @Test
    public void downloadSizeComesFromTheResourceMap() {
        answers.put("/api/download/resourceMap", json("{\"data\":{\"size\":120}}"));
        launch();
        unity("GetNativeDownloadSize", "");
        // The 120 sent to Unity is data.size from the resource map.
        await(() -> sentToUnity("GetNativeDownloadSizeSuccess:120"));
        RecordedRequest request = request("/api/download/resourceMap");
        // The map request must carry appVer 33 and uid 0, plus a ver value whose content is not
        // checked.
        assertEquals("33", request.getRequestUrl().queryParameter("appVer"));
        assertEquals("0", request.getRequestUrl().queryParameter("uid"));
        assertNotNull(request.getRequestUrl().queryParameter("ver"));

        // A map without a size fails with a message other than the generic one, which is kept for
        // the HTTP error below.
        answers.put("/api/download/resourceMap", json("{\"data\":{}}"));
        unity("GetNativeDownloadSize", "");
        await(() -> toUnity().stream().anyMatch(m -> m.startsWith("receiveFromNative GetNativeDownloadSizeFailed:")
                && !m.endsWith("GetNativeDownloadSize error.")));

        answers.put("/api/download/resourceMap", new MockResponse().setResponseCode(500).setBody("{}"));
        unity("GetNativeDownloadSize", "");
        await(() -> sentToUnity("GetNativeDownloadSizeFailed:GetNativeDownloadSize error."));
    }

    /**
     * Builds a map with size 1, resourceCount as the string "7", voice set to on, and one download
     * group keyed "1". That group holds the given comma-separated quoted URLs, and an empty
     * argument gives an empty group.
     */
    private String resourceMap(String downloads) {
        return "{\"data\":{\"size\":1,\"resourceCount\":\"7\",\"settings\":{\"voice\":\"on\"},\"downloads\":{\"1\":[" + downloads + "]}}}";
    }

    @Test
    public void nativeDownloadStoresTheQueuedFilesAndReportsToUnity() throws Exception {
        answers.put("/files/voice_1.mp3", new MockResponse().setBody("VOICE-1"));
        // The one queued URL is on the mock server, and its body must be stored under files/sounds
        // with its file name kept.
        answers.put("/api/download/resourceMap", json(resourceMap("\"" + url("/files/voice_1.mp3") + "\"")));
        launch();
        unity("NativeDownload", "");

        await(() -> sentToUnity("NativeDownloadSuccess:"));
        File file = new File(activity.getFilesDir(), "sounds/voice_1.mp3");
        assertEquals("VOICE-1", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The map's voice setting is saved to preferences, and ResourceManager records voice_1.mp3
        // as the last sounds download.
        assertEquals("on", sp.getString("voiceResourceSetting", null));
        assertEquals("voice_1.mp3", jp.pelleria.support.ResourceManager.getLastDownloadedResource(sp, jp.pelleria.support.ResourceManager.Type.sounds));
    }

    @Test
    public void nativeDownloadSucceedsAtOnceWithNothingQueuedAndFailsOnAMissingFile() {
        // With an empty download group, NativeDownload succeeds without fetching anything.
        answers.put("/api/download/resourceMap", json(resourceMap("")));
        launch();
        unity("NativeDownload", "");
        await(() -> sentToUnity("NativeDownloadSuccess:"));

        // A queued file that answers has no reply for fails with the generic error.
        answers.put("/api/download/resourceMap", json(resourceMap("\"" + url("/files/missing.mp3") + "\"")));
        unity("NativeDownload", "");
        await(() -> sentToUnity("NativeDownloadFailed:NativeDownload error."));

        // A failing map request gives the same generic error.
        answers.put("/api/download/resourceMap", new MockResponse().setResponseCode(500).setBody("{}"));
        ShadowLog.clear();
        unity("NativeDownload", "");
        await(() -> sentToUnity("NativeDownloadFailed:NativeDownload error."));
    }

    @Test
    public void resourceCheckPageAsksUnityToDownloadUnlessInMaintenance() {
        launchGame();
        // follow gives true for a resourceCheck{5} page, Unity is asked to download, and the Unity
        // view shows.
        assertTrue(follow(url("/mypage/index?resourceCheck{5}")));
        assertTrue(sentToUnityWebView("DownloadAsset"));
        assertEquals(View.VISIBLE, unityView().getVisibility());

        // After a fresh launch, Maintenance before the game starts makes the same page load in the
        // WebView, and no DownloadAsset is sent.
        launch();
        unity("Maintenance", "");
        ShadowLog.clear();
        assertTrue(follow(url("/mypage/index?resourceCheck{5}")));
        assertFalse(sentToUnityWebView("DownloadAsset"));
        assertEquals(url("/mypage/index?resourceCheck{5}"), loadedUrl());
    }

    @Test
    public void resourceRecheckPageDownloadsWhenThereIsSomethingNewOrSaysItIsLatest() {
        // For a resourceRecheck page, a map size of 3 means there is something new, so Unity is
        // told to download.
        answers.put("/api/download/resourceMap", json("{\"data\":{\"size\":3}}"));
        launchGame();
        finish(url("/mypage/index?resourceRecheck{}"));
        await(() -> sentToUnityWebView("DownloadAsset"));

        // A size of 0 shows the res_download_latest text in the canDownload dialog instead.
        answers.put("/api/download/resourceMap", json("{\"data\":{\"size\":0}}"));
        finish(url("/mypage/data?resourceRecheck{}"));
        await(() -> activity.getString(R.string.res_download_latest).equals(dialog("canDownload")));
    }

    @Test
    public void sendMsgToUnityPageIsRelayedAfterTheGameStarted() {
        launch();
        // Right after launch, the payload in braces is not relayed.
        finish(url("/mypage/index?sendMsgToUnity{openGacha}"));
        assertFalse(sentToUnityWebView("openGacha"));

        unity("ChangeNextViewController", "");
        unity("FadeInEnd", "");
        assertEquals(View.GONE, unityView().getVisibility());
        // Once ChangeNextViewController and FadeInEnd have run, the payload goes to Unity and the
        // view comes back from GONE to VISIBLE.
        finish(url("/mypage/index?sendMsgToUnity{openGacha}"));
        assertTrue(sentToUnityWebView("openGacha"));
        assertEquals(View.VISIBLE, unityView().getVisibility());
    }

    @Test
    public void openPageToUnityPageOpensTheSceneOnceUnityIsReady() {
        launch();
        // Right after launch, the page sends nothing to Unity.
        finish(url("/mypage/index?openPageToUnity{Gacha:id=3}"));
        assertFalse(sentToUnity("openPageToUnity:Gacha:id=3"));

        unity("unityIsReady", "");
        unity("ChangeNextViewController", "");
        unity("FadeInEnd", "");
        // After unityIsReady, ChangeNextViewController and FadeInEnd, the braces' content reaches
        // Unity as openPageToUnity:Gacha:id=3 and the Unity view shows.
        finish(url("/mypage/index?openPageToUnity{Gacha:id=3}"));
        assertTrue(sentToUnity("openPageToUnity:Gacha:id=3"));
        assertEquals(View.VISIBLE, unityView().getVisibility());
    }
}
