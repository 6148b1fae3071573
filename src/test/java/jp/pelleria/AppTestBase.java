/*
 * Base class for Robolectric tests of the whole app. Each test gets a fresh MockWebServer whose
 * dispatcher records every request and answers from the answers map by path, and UrlManager points
 * the app at that server. launch and launchGame start MainActivity and pick up its WebView and
 * WebViewClient. The helpers then drive the app with Unity messages, followed links, finished
 * pages and back presses, and read results from the log of messages sent to Unity, from the shown
 * dialogs and from the recorded requests. Each helper idles the main looper, so the work it posted
 * has run before the test checks anything.
 */
package jp.pelleria;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.DialogFragment;

import com.unity3d.player.UnityPlayerForActivityOrService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.pelleria.activities.MainActivity;
import jp.pelleria.audio.AudioPlayerBase;
import jp.pelleria.support.DialogManager;
import jp.pelleria.support.UrlManager;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does (App, then MainActivity from the manifest) against a local
 * MockWebServer standing in for the game's server, and plays the Unity side and the WebView.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MockWebServer server;
    /** Answers by path; a path without an answer gets 404. */
    protected final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    /**
     * Filled on the server's thread and read on the test thread, so both sides lock on the list.
     */
    protected final List<RecordedRequest> requests = new ArrayList<>();
    protected MainActivity activity;
    protected App app;
    protected SharedPreferences sp;
    protected WebView webView;
    protected WebViewClient client;

    @Before
    public void startServer() throws IOException {
        // Static: cleared so that a test's wait for it shows that its own start made the players.
        AudioPlayerBase.setStatusListener(null);
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                synchronized (requests) {
                    requests.add(request);
                }
                // Answers are matched on the encoded path alone, so "/api/x?y=1" gets the answer
                // stored for "/api/x".
                MockResponse answer = answers.get(request.getRequestUrl().encodedPath());
                return answer != null ? answer : new MockResponse().setResponseCode(404).setBody("{}");
            }
        });
        server.start();
        // Set in @Before, ahead of any launch, so the app's first requests already go to this
        // server.
        UrlManager.setBaseUrl(server.url("/").toString());
    }

    @After
    public void stopServer() throws IOException {
        // JUnit makes a new instance for every test, so each test starts with empty answers and
        // requests and a server on a new port.
        server.shutdown();
        // Reset so that nothing still points at the server this test has shut down.
        UrlManager.setBaseUrl(null);
    }

    protected static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }

    /** The server's URL for path, taken as it is (braces stay unencoded, as pages write them). */
    protected String url(String path) {
        // path must start with "/". Its first character is dropped to avoid a double slash after
        // the base URL's own, so "/a{1}" becomes the base followed by "a{1}".
        return server.url("/").toString() + path.substring(1);
    }

    protected MainActivity launch() {
        // setup runs create, start, postCreate, resume and visible, so the activity is on screen
        // before the test goes on.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Cast to App, so the tests need the application class to be App.
        app = (App) BaseApp.getInstance();
        sp = PreferenceManager.getDefaultSharedPreferences(activity);
        ViewGroup mainLayout = activity.findViewById(R.id.mainLayout);
        // The WebView is expected to be the first child of mainLayout.
        webView = (WebView) mainLayout.getChildAt(0);
        // The activity's own client is kept so tests can call its callbacks directly, because
        // Robolectric's WebView loads no pages.
        client = shadowOf(webView).getWebViewClient();
        idle();
        return activity;
    }

    /** Starts the app and the game: Unity is ready and opens the first page. */
    protected MainActivity launchGame() {
        launch();
        // Each message is handled and idled through before the next one is sent.
        unity("unityIsReady", "");
        unity("ChangeNextViewController", "");
        return activity;
    }

    protected void idle() {
        // Runs every task due now on the main looper without moving its clock. Delayed tasks need
        // idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for background work to arrive. */
    protected void await(BooleanSupplier condition) {
        // A ten-second limit in real time, because background threads such as the server's do not
        // follow the looper's clock.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // Idles before each check so results posted back to the main thread can be seen.
            idle();
            if (condition.getAsBoolean()) return;
            // Fails the test instead of waiting forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The short sleep gives other threads time to run between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure.
                throw new AssertionError(e);
            }
        }
    }

    protected void idleFor(long millis) {
        // Moves the looper's clock forward and runs whatever falls due. For example, a task posted
        // with a 500 ms delay runs after idleFor(500).
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    /** The Unity side sends a message to the app. */
    protected void unity(String code, String param) {
        // Calls receiveFromUnity on the App directly, then runs what it posted.
        app.receiveFromUnity(code, param);
        idle();
    }

    /** What the app sent to Unity, as "method message". */
    protected List<String> toUnity() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayerForActivityOrService.LOG_TAG)) {
            // Drops everything up to the first dot of each log entry, leaving "method message",
            // which the sentToUnity helpers compare against. An entry without a dot is kept whole,
            // since indexOf gives -1 and the cut starts at 0.
            messages.add(item.msg.substring(item.msg.indexOf('.') + 1));
        }
        return messages;
    }

    protected boolean sentToUnity(String keyAndValue) {
        // Must match a whole entry: the key and value have to be given in full, not as a prefix.
        return toUnity().contains("receiveFromNative " + keyAndValue);
    }

    protected boolean sentToUnityWebView(String message) {
        return toUnity().contains("receiveFromNativeWebView " + message);
    }

    /** The WebView is asked to follow a link; true when the app handled it. */
    protected boolean follow(String url) {
        // Called the way the WebView would call it on navigation, so any redirect, dialog or
        // request the app starts here has run by the time this returns.
        boolean handled = client.shouldOverrideUrlLoading(webView, url);
        idle();
        return handled;
    }

    /** The WebView shows the page and has finished loading it, with the site's cookie set. */
    protected void finish(String url) {
        // The cookie and the history entry are in place before onPageFinished, so code run from it
        // sees the page as loaded with a session.
        CookieManager.getInstance().setCookie(url, "session=1");
        shadowOf(webView).pushEntryToHistory(url);
        client.onPageFinished(webView, url);
        idle();
    }

    protected void pressBack() {
        // Goes through onKeyDown, the way a hardware back key arrives, with only the down event.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    protected String loadedUrl() {
        // The last URL the app asked the WebView to load. This can differ from the pages passed to
        // finish, which only add history.
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected boolean visible(int id) {
        // The id must exist in the activity's layout, or findViewById gives null and this throws.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The message of the dialog shown under the tag, or null. */
    protected String dialog(String tag) {
        // Idles first so a pending fragment transaction, such as DialogManager's add, has been
        // carried out.
        idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment found by its tag but already dismissed counts as no dialog. The returned
        // message is the resolved text DialogManager stored, not its key.
        return fragment == null || !fragment.isAdded() ? null : fragment.getArguments().getString(DialogManager.MESSAGE);
    }

    protected RecordedRequest request(String path) {
        // Locked like the dispatcher's writes. Returns the first request to the path in arrival
        // order, with any query ignored.
        synchronized (requests) {
            for (RecordedRequest request : requests) {
                if (request.getRequestUrl().encodedPath().equals(path)) return request;
            }
        }
        return null;
    }
}
