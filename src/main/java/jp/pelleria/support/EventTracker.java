/*
 * Sends Adjust events from two sources. sendMatchedEvent uses the event token a page URL carries,
 * and sendPaymentEvent records the revenue of a BillingItem. Every event goes out through track,
 * which adds the user id as a callback parameter. The first-payment flag and the install referrer
 * are kept in the default SharedPreferences.
 */
package jp.pelleria.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import jp.pelleria.billingrepo.BillingItem;

/**
 * Sends the app's events to Adjust. Following constant's rule, an empty key means unused, and
 * nothing is sent while Adjust is off.
 */
public class EventTracker {
    private static final String INSTALL_REFERRER_KEY = "installReferrer";
    private static final String UNIQUE_PAYMENT_SENT_KEY = "adjustUniquePaymentSent";
    private static final String CURRENCY = "JPY";

    public static boolean canUseAdjust() {
        // Adjust counts as on whenever an app token is configured.
        return !constant.ADJUST_APP_TOKEN.isEmpty();
    }

    public static boolean canUseFirebase() {
        // Firebase use is a separate switch in constant, independent of Adjust.
        return constant.USE_FIREBASE_ANALYTICS;
    }

    /** The stored install referrer; empty when there is none. */
    public static String loadInstallationReferrer(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(INSTALL_REFERRER_KEY, "");
    }

    /** Tracks the event whose token a page URL carries as adjustEvent{token}. */
    public static void sendMatchedEvent(Context context, String url, String userId) {
        if (!canUseAdjust()) return;
        String token = Str.getCustomSchemeArgument("adjustEvent", url);
        // A URL without adjustEvent{...}, or with empty braces, sends nothing.
        if (token == null || token.isEmpty()) return;
        track(new AdjustEvent(token), userId);
    }

    /**
     * Tracks a purchase's revenue: the unique event for the first purchase only, the overall event
     * each time, and the third one from ADJUST_EVENT_IGNORE_LOW_PRICE_NUMBER up.
     */
    public static void sendPaymentEvent(Context context, BillingItem item, String userId) {
        if (!canUseAdjust() || item == null) return;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag is written only after the unique event has been tracked. Once it is true, every
        // later purchase skips the unique event for as long as the preferences are kept.
        if (!sp.getBoolean(UNIQUE_PAYMENT_SENT_KEY, false)) {
            track(revenueEvent(constant.ADJUST_EVENT_TOKEN_UNIQUE, item), userId);
            sp.edit().putBoolean(UNIQUE_PAYMENT_SENT_KEY, true).apply();
        }
        track(revenueEvent(constant.ADJUST_EVENT_TOKEN_OVERALL, item), userId);
        // The comparison includes the threshold. If the threshold were 500, a 480 item would send
        // only the overall event (plus the unique one on the first purchase), and a 500 item would
        // also send the third.
        if (item.getPrice() >= constant.ADJUST_EVENT_IGNORE_LOW_PRICE_NUMBER) {
            track(revenueEvent(constant.ADJUST_EVENT_TOKEN_IGNORE_LOW_PRICE, item), userId);
        }
    }

    private static AdjustEvent revenueEvent(String token, BillingItem item) {
        AdjustEvent event = new AdjustEvent(token);
        // The item's price is the revenue amount as it stands, always in CURRENCY.
        event.setRevenue(item.getPrice(), CURRENCY);
        return event;
    }

    private static void track(AdjustEvent event, String userId) {
        // A null user id sends the event without the user_id parameter.
        if (userId != null) {
            event.addCallbackParameter("user_id", userId);
        }
        Adjust.trackEvent(event);
    }
}
