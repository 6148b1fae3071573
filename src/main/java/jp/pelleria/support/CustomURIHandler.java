/*
 * handler parses the URL once and wraps it. Callers check canHandle before calling run, and run
 * sends an ACTION_VIEW intent to whatever app claims the scheme.
 */
package jp.pelleria.support;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

/**
 * Opens a URL of another scheme than the web's and the store's in the app that handles it.
 */
public class CustomURIHandler {
    private static final List<String> OWN_SCHEMES = Arrays.asList("http", "https", "market");

    public static Handler handler(String url) {
        return new Handler(Uri.parse(url));
    }

    public static class Handler {
        private final Uri uri;

        Handler(Uri uri) {
            this.uri = uri;
        }

        public boolean canHandle() {
            String scheme = uri.getScheme();
            // The scheme is compared in lower case, so "HTTPS" counts as one of the app's own
            // schemes. A URL without a scheme, such as a relative path, is never handled.
            return scheme != null && !OWN_SCHEMES.contains(scheme.toLowerCase());
        }

        public void run(Context context) {
            // FLAG_ACTIVITY_NEW_TASK lets run start the activity from a context that is not an
            // activity, such as the application.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w("CustomURIHandler", "no app for " + uri.getScheme());
            }
        }
    }
}
