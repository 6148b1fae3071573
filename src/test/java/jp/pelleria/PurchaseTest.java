/*
 * Runs in-app purchases from the shop's buy page through the billing client, the payment post to
 * the mock server, and the result dialog. The checks cover the post's cookie and body, the WebView
 * reload, leftover keys in sp and tracking events. storeReady starts the game, stores the cookie
 * string and user id the post uses, and waits for the billing setup log before any buy.
 * BillingClient.payNextPurchase makes the next purchase paid; a buy without it shows the cancel
 * dialog. Server answers are set through answerPayment before the buy that uses them.
 */
package jp.pelleria;

import com.adjust.sdk.Adjust;
import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import jp.pelleria.billingrepo.BillingItem;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 19 and 20: in-app purchases through Play Billing (stand-in) and the game's server. */
public class PurchaseTest extends AppTestBase {
    /**
     * charge_no 2 and bonusId 5: the post must carry bonusId=5 and the item number for "2".
     */
    private static final String BUY = "/shop/buy?charge_no=2&bonusId=5";
    private static final String PAYMENT = "/api/payment/google";

    private void storeReady() {
        launchGame();
        // Stored after launch; the payment post's Cookie header must equal this string exactly.
        sp.edit().putString("cookieString", "appToken=tok-1; userId=42").putString("userId", "42").commit();
        await(() -> ShadowLog.getLogsForTag("BillingRepository").stream()
                .anyMatch(item -> item.msg.equals("onBillingSetupFinished successfully")));
        idle();
    }

    private void answerPayment(String body) {
        answers.put(PAYMENT, json(body));
    }

    private List<RecordedRequest> payments() {
        // The recorded requests are filtered under the list's own lock, as StartUpTest does when
        // it scans them.
        synchronized (requests) {
            return requests.stream().filter(r -> r.getPath().equals(PAYMENT)).collect(Collectors.toList());
        }
    }

    private void awaitDialog(int message) {
        String text = activity.getString(message);
        // Every outcome uses the same "purchaseComplete" dialog tag, so waiting on its text tells
        // the results apart.
        await(() -> text.equals(dialog("purchaseComplete")));
    }

    private List<String> adjustEvents() {
        // Keeps only the trackEvent lines from the Adjust log, in the order they were logged.
        return ShadowLog.getLogsForTag(Adjust.LOG_TAG).stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith("trackEvent")).collect(Collectors.toList());
    }

    @Test
    public void paidPurchaseIsPostedConsumedAndReported() {
        answerPayment("{\"code\":0,\"isOutOfAppPurchase\":false}");
        storeReady();
        BillingClient.payNextPurchase();
        // The buy page is followed twice, yet only one payment is posted (checked below), so a
        // second buy while one is running starts nothing.
        assertTrue(follow(url(BUY)));
        assertTrue(follow(url(BUY)));

        awaitDialog(R.string.payment_success);
        RecordedRequest post = payments().get(0);
        assertEquals("appToken=tok-1; userId=42", post.getHeader("Cookie"));
        String body = post.getBody().readUtf8();
        assertTrue(body, body.contains("purchaseData=%7B") && body.contains("signature=") && body.contains("bonusId=5"));
        assertTrue(body.contains(BillingItem.Companion.number("2").toString()));
        // A single reload after success is how these tests see that the purchase was consumed.
        await(() -> shadowOf(webView).getReloadInvocations() == 1);
        assertEquals(1, payments().size());
        // After success, no reserved or cookieString_ keys are left in the preferences.
        assertTrue(sp.getAll().keySet().stream().noneMatch(key -> key.startsWith("reserved") || key.startsWith("cookieString_")));
        List<String> events = adjustEvents();
        // Two revenue events of 320.0 JPY; the second also carries user_id from the stored userId.
        assertEquals(2, events.size());
        assertTrue(events.get(0).startsWith("trackEvent j5w6i9 revenue=320.0 JPY"));
        assertTrue(events.get(1).startsWith("trackEvent vte239 revenue=320.0 JPY {user_id=42}"));
        assertTrue(ShadowLog.getLogsForTag("Billing").stream().noneMatch(item -> item.msg.startsWith("onPurchasesStart")));
    }

    @Test
    public void unpaidPurchaseShowsTheCancelDialogPostsNothingAndLeavesTheGameUsable() {
        storeReady();
        shadowOf(webView).pushEntryToHistory(url("/mypage/index"));
        shadowOf(webView).pushEntryToHistory(url("/shop/index"));
        // Unpaid buy: cancel dialog, no post, hidden overlay, and back still moves from the shop
        // page to mypage.
        assertTrue(follow(url(BUY)));
        awaitDialog(R.string.payment_cancel);
        assertTrue(payments().isEmpty());
        assertFalse(visible(R.id.loadingLayout));
        pressBack();
        assertEquals(url("/mypage/index"), webView.copyBackForwardList().getCurrentItem().getUrl());
    }

    @Test
    public void serverAnswersDecideTheResultAndOnlySuccessIsConsumed() throws InterruptedException {
        storeReady();
        // Code 0 out of the app gives the out-of-app success message, code 3 gives failure, and an
        // HTTP 500 gives the invalid message.
        String[] answers = {"{\"code\":0,\"isOutOfAppPurchase\":true}", "{\"code\":3}", null};
        int[] messages = {R.string.payment_success_ooap, R.string.payment_failed, R.string.payment_error_invalid};
        for (int i = 0; i < answers.length; i++) {
            if (answers[i] == null) {
                this.answers.put(PAYMENT, new MockResponse().setResponseCode(500).setBody("{}"));
            } else {
                answerPayment(answers[i]);
            }
            BillingClient.payNextPurchase();
            follow(url(BUY));
            awaitDialog(messages[i]);
            idleFor(100);
            // The reload count stays at 1 through all three, so only the first answer led to a
            // consume.
            assertEquals("only the first is consumed", 1, shadowOf(webView).getReloadInvocations());
            // Over a second passes before the next buy; the pending test waits the same way before
            // its second buy.
            Thread.sleep(1100);
        }
    }

    @Test
    public void bonusIdThatIsNotANumberShowsTheInvalidDialog() {
        storeReady();
        // A bonusId that is not a number shows its own dialog before any purchase.
        assertTrue(follow(url("/shop/buy?charge_no=2&bonusId=abc")));
        assertEquals(activity.getString(R.string.payment_error_invalid), dialog("invalidBonusId"));
    }

    @Test
    public void pendingPurchasesAreFinishedByResumePaymentAndIabTest() throws InterruptedException {
        // Code 1 gives the failure message and leaves a reservedBonusId_ key for a later retry.
        answerPayment("{\"code\":1}");
        storeReady();
        BillingClient.payNextPurchase();
        follow(url(BUY));
        awaitDialog(R.string.payment_failed);
        assertTrue(sp.getAll().keySet().stream().anyMatch(key -> key.startsWith("reservedBonusId_")));

        answerPayment("{\"code\":0}");
        // resumePayment posts the pending purchase again; with code 0 it succeeds and reloads,
        // making two posts.
        finish(url("/mypage/index?resumePayment{}"));
        awaitDialog(R.string.payment_success);
        await(() -> shadowOf(webView).getReloadInvocations() == 1);
        assertEquals(2, payments().size());

        Thread.sleep(1100);
        answerPayment("{\"code\":1}");
        BillingClient.payNextPurchase();
        follow(url(BUY));
        awaitDialog(R.string.payment_failed);
        answerPayment("{\"code\":0}");
        // iabTest finishes a pending purchase the same way, bringing the total to four posts and
        // leaving no reserved key.
        finish(url("/debug/index?iabTest{}"));
        awaitDialog(R.string.payment_success);
        await(() -> shadowOf(webView).getReloadInvocations() == 2);
        assertEquals(4, payments().size());
        assertFalse(sp.getAll().keySet().stream().anyMatch(key -> key.startsWith("reservedBonusId_")));
    }
}
