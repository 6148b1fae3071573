/*
 * Checks start-up and what the app does without a page asking: SDK and view set-up, moving old
 * preferences, push-token registration, pruning of the cache folders, Unity readiness, the first
 * page load, the start button and tap effects, memory warnings, and the low-space warning. Values
 * needed before the activity exists are written through prefs, and values needed after launch
 * through the base class's sp. Server answers are put into answers before launch, because start-up
 * sends its requests on its own. pushRegistration finds the registration posts by their body text.
 */
package jp.pelleria;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.adjust.sdk.Adjust;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.function.Predicate;

import jp.pelleria.activities.MainActivity;
import jp.pelleria.audio.AudioPlayerBase;
import jp.pelleria.support.FirebaseIIdService;
import jp.pelleria.util.TouchSkippableFrameLayout;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Jobs 1-5, 25, 26, 29, 31 and 32: start-up and what the app does on its own. */
public class StartUpTest extends AppTestBase {
    private SharedPreferences prefs() {
        // Default preferences of the application, usable before any activity exists.
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private RecordedRequest pushRegistration(Predicate<String> body) {
        synchronized (requests) {
            for (RecordedRequest request : requests) {
                // readUtf8 drains the body buffer, so a request's body can only be matched once;
                // later scans see it empty.
                if (request.getPath().equals("/api/send/registerPushUserId") && body.test(request.getBody().readUtf8())) {
                    return request;
                }
            }
        }
        return null;
    }

    @Test
    public void appStartSetsUpSdksAndShowsUnityInFrontOfTheSplashAndWebView() {
        // A userId kept in the older per-activity preferences file must be moved into sp at
        // launch, leaving that file empty.
        RuntimeEnvironment.getApplication().getSharedPreferences("activities.MainActivity", Context.MODE_PRIVATE)
                .edit().putString("userId", "42").commit();
        launch();

        assertSame(app, BaseApp.getInstance());
        assertFalse(ShadowLog.getLogsForTag(Adjust.LOG_TAG).isEmpty());
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The touch-skipping layout must be drawn on top of everything, with baseLayout first and
        // the start-up layout above mainLayout, which holds the WebView.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof TouchSkippableFrameLayout);
        assertEquals(activity.findViewById(R.id.baseLayout), content.getChildAt(0));
        ViewGroup base = activity.findViewById(R.id.baseLayout);
        assertTrue(visible(R.id.startUpLayout));
        assertTrue(base.indexOfChild(activity.findViewById(R.id.startUpLayout)) > base.indexOfChild(activity.findViewById(R.id.mainLayout)));
        assertSame(activity.findViewById(R.id.mainLayout), webView.getParent());
        await(() -> AudioPlayerBase.getStatusListener() != null);
        assertEquals("42", sp.getString("userId", null));
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("activities.MainActivity", Context.MODE_PRIVATE).getAll().isEmpty());
    }

    @Test
    public void startRegistersThePushTokenOnceTheUserHasAnAppToken() {
        answers.put("/api/send/registerPushUserId", json("{\"code\":0,\"message\":\"ok\"}"));
        // With an app token stored, start posts the device token as puid along with ptype=4, then
        // stores pushUserId with pushType "3".
        prefs().edit().putString("appToken", "app-token").commit();
        launch();

        await(() -> sp.getBoolean("isDeviceTokenSent", false));
        String token = sp.getString("deviceToken", null);
        assertNotNull(pushRegistration(body -> body.contains("token=app-token&") && body.contains("ptype=4&")
                && body.contains("puid=" + token + "&")));
        await(() -> sp.getString("pushUserId", null) != null);
        assertEquals("3", sp.getString("pushType", null));
    }

    @Test
    public void pushTokenStaysUnsentWithoutAnAppTokenOrOnAnotherCode() throws InterruptedException {
        answers.put("/api/send/registerPushUserId", json("{\"code\":1,\"message\":\"ng\"}"));
        launch();
        // Without an app token, a device token is stored but never posted.
        await(() -> sp.getString("deviceToken", null) != null);
        assertNull(request("/api/send/registerPushUserId"));

        sp.edit().putString("appToken", "app-token").commit();
        // Once a token exists the post is made, but answer code 1 leaves isDeviceTokenSent false;
        // the sleep and idle let the reply be handled first.
        Robolectric.buildService(FirebaseIIdService.class).create().get().onNewToken("token-2");
        await(() -> pushRegistration(body -> body.contains("puid=token-2&")) != null);
        Thread.sleep(300);
        idle();
        assertFalse(sp.getBoolean("isDeviceTokenSent", true));
    }

    @Test
    public void startDeletesCacheFoldersTheServerNoLongerUses() {
        // The server lists only v=2 as used, so v=1 is removed; no-param is kept even though it is
        // not listed.
        answers.put("/api/download/usedQueryParameter", json("{\"data\":{\"usedParamList\":[\"v=2\"]}}"));
        File root = new File(RuntimeEnvironment.getApplication().getCacheDir(), "crz7");
        for (String name : new String[]{"v=1", "v=2", "no-param"}) {
            assertTrue(new File(root, name + "/img").mkdirs());
        }
        launch();

        await(() -> !new File(root, "v=1").exists());
        assertTrue(new File(root, "v=2/img").exists());
        assertTrue(new File(root, "no-param/img").exists());
    }

    @Test
    public void unityReadyOpensTheTitleSceneAndHidesTheStartUp() {
        launch();
        // unityIsReady opens the title scene and hides mainLayout at once; the start-up layout is
        // gone after about 500 ms.
        unity("unityIsReady", "");

        assertTrue(sentToUnity("openPageToUnity:TitlePageScene"));
        assertFalse(visible(R.id.mainLayout));
        idleFor(500);
        assertEquals(View.GONE, activity.findViewById(R.id.startUpLayout).getVisibility());
    }

    @Test
    public void gameStartLoadsTheLoginPageWithTheStoredTokenOrElseTheTopPage() {
        prefs().edit().putString("appToken", "app-token").commit();
        launchGame();
        // With a stored token the first page is appLogin with the token appended; without one it
        // is the top page.
        assertEquals(url("/app/top/appLogin?app-ver=33&cid=&unity=1&token=app-token"), loadedUrl());
        assertTrue(visible(R.id.mainLayout));

        sp.edit().remove("appToken").commit();
        launchGame();
        assertEquals(url("/top/index?app-ver=33&cid=&unity=1"), loadedUrl());
    }

    @Test
    public void startButtonHidesTheStartUp() {
        launch();
        activity.findViewById(R.id.startUpLayout).setVisibility(View.VISIBLE);
        activity.findViewById(R.id.startButton).performClick();

        assertEquals(View.GONE, activity.findViewById(R.id.startUpLayout).getVisibility());
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same, with no meta state.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void tapShowsAnEffectAtTheTouchPointThatGoesAwayAndReachesTheStartButton() throws InterruptedException {
        launch();
        ViewGroup tapLayout = activity.findViewById(R.id.tap_layout);
        int children = tapLayout.getChildCount();
        // A down adds one ImageView centred on the touch, offset by half of a 100 dp effect. At
        // density 1 a touch at (200, 300) puts it at (150, 250).
        tapLayout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 300));

        assertEquals(children + 1, tapLayout.getChildCount());
        ImageView effect = (ImageView) tapLayout.getChildAt(children);
        float half = 50 * activity.getResources().getDisplayMetrics().density;
        assertEquals(200 - half, effect.getTranslationX(), 0.01);
        assertEquals(300 - half, effect.getTranslationY(), 0.01);
        // Move and up add no second effect; the one already shown is removed later.
        tapLayout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 210, 300));
        tapLayout.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 210, 300));
        assertEquals(children + 1, tapLayout.getChildCount());
        await(() -> tapLayout.getChildCount() == children);

        View start = activity.findViewById(R.id.startButton);
        activity.findViewById(R.id.startUpLayout).setVisibility(View.VISIBLE);
        start.setVisibility(View.VISIBLE);
        // Lets the now-visible button lay out so that its centre can be computed.
        idle();
        float x = start.getLeft() + start.getWidth() / 2f;
        float y = start.getTop() + start.getHeight() / 2f;
        // A down that is cancelled, and a down elsewhere that moves onto the button, must not
        // press it. Only a down and up on the button hides the start-up layout.
        tapLayout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        tapLayout.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, x, y));
        tapLayout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 1));
        tapLayout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y));
        tapLayout.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
        assertTrue("a cancelled touch keeps no hold on the button", visible(R.id.startUpLayout));
        tapLayout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
        tapLayout.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
        assertEquals(View.GONE, activity.findViewById(R.id.startUpLayout).getVisibility());

        FrameLayout other = new FrameLayout(activity);
        // Attaching to a second layout places the effect with the same offset, not a doubled one,
        // and removes it the same way.
        activity.setTapLayout(other);
        other.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 200, 300));
        assertEquals("a second set-up moves no effect", 200 - half, other.getChildAt(0).getTranslationX(), 0.01);
        await(() -> other.getChildCount() == 0);
    }

    @Test
    public void newMessagingTokenIsStoredPostedAndHandedToAdjust() {
        answers.put("/api/send/registerPushUserId", json("{\"code\":0,\"message\":\"ok\"}"));
        launch();
        sp.edit().putString("appToken", "app-token").commit();
        // A new token is stored and posted, the sent flag is set, and the token is handed to
        // Adjust.
        Robolectric.buildService(FirebaseIIdService.class).create().get().onNewToken("token-2");

        assertEquals("token-2", sp.getString("deviceToken", null));
        await(() -> pushRegistration(body -> body.contains("puid=token-2&")) != null);
        await(() -> sp.getBoolean("isDeviceTokenSent", false));
        assertTrue(ShadowLog.getLogsForTag(Adjust.LOG_TAG).stream().anyMatch(item -> item.msg.equals("setPushToken token-2")));
    }

    @Test
    public void optionsMenuAndMemoryWarningsReachUnity() {
        launch();
        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertNotNull(menu.findItem(R.id.action_settings));

        // Low memory is forwarded, and of the two trim levels only RUNNING_CRITICAL reaches Unity.
        activity.onLowMemory();
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL);
        assertTrue(sentToUnity("OnLowMemory:"));
        assertTrue(sentToUnity("OnTrimMemory:" + ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL));
        assertFalse(sentToUnity("OnTrimMemory:" + ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW));
    }

    /** A data partition with no free space. */
    @Implements(android.os.Environment.class)
    public static class FullDataEnvironment extends ShadowEnvironment {
        /**
         * Points the data directory at a path that does not exist, which the free-space check
         * treats as having no free space.
         */
        @Implementation
        protected static File getDataDirectory() {
            return new File("/nonexistent-full-partition");
        }
    }

    @Test
    public void resumeWarnsOnlyWhenLittleSpaceIsFree() {
        // With the normal data directory no space warning is shown.
        launch();
        assertNull(dialog("cacheFailedOnce"));
    }

    @Test
    @Config(shadows = FullDataEnvironment.class)
    public void resumeWithUnderFiftyMegabytesFreeWarns() {
        // With the shadowed directory the warning dialog appears under the cacheFailedOnce tag.
        launch();
        assertEquals(activity.getString(R.string.warning_space_body), dialog("cacheFailedOnce"));
    }
}
