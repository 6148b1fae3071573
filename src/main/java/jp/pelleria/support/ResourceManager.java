/*
 * Keeps the state of downloadable resources as preference keys: the checked version string, two
 * busy flags, a JSON array of pending URLs per Type, and the last file name per Type. Callers fill
 * the queue with saveNextDownloadQueue. startDownload drains it through FileManager, recording
 * each finished file, and clears the queue only after every file succeeds. getVersionMap reports
 * the last files keyed by Type number, and all setters use apply.
 */
package jp.pelleria.support;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.google.android.gms.tasks.OnFailureListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import jp.pelleria.file.FileManager;
import jp.pelleria.listeners.OnCompleteListener;

/**
 * Keeps the state of the downloadable resources in the preferences: the checked version, the
 * download queue of each type and the file each type downloaded last. Files of a type go into
 * files/&lt;type&gt;/.
 */
public class ResourceManager {
    /**
     * name() names both the per-type preference keys and the type's folder under files/, so
     * renaming a constant orphans its stored queue and files.
     */
    public enum Type {
        sounds(1);

        private final int number;

        Type(int number) {
            this.number = number;
        }

        /** The type with the number the resourceMap API uses, or null. */
        public static Type get(int number) {
            // A linear scan over the few values. A number no type has, such as 2 while only
            // sounds(1) exists, gives null.
            for (Type type : values()) {
                if (type.number == number) {
                    return type;
                }
            }
            return null;
        }
    }

    private static final String CHECKED_VERSION = "resourceCheckedVersion";
    private static final String QUEUE_DOWNLOADING = "resourceQueueDownloading";
    private static final String DOWNLOADING = "resourceDownloading";
    /**
     * NEXT_QUEUE and LAST_DOWNLOADED are prefixes with the type name appended, as in
     * resourceNextDownloadQueue_sounds.
     */
    private static final String NEXT_QUEUE = "resourceNextDownloadQueue_";
    private static final String LAST_DOWNLOADED = "resourceLastDownloaded_";

    public static String getCheckedVersion(SharedPreferences sp) {
        // Null until a version has been saved, so "never checked" can be told apart from any
        // stored version.
        return sp.getString(CHECKED_VERSION, null);
    }

    public static void saveCheckedVersion(SharedPreferences sp, String version) {
        // apply writes to disk in the background, but reads from the same SharedPreferences see
        // the new value at once.
        sp.edit().putString(CHECKED_VERSION, version).apply();
    }

    public static boolean isQueueDownloading(SharedPreferences sp) {
        // startDownload neither reads nor sets QUEUE_DOWNLOADING or DOWNLOADING, so callers must
        // keep these flags in step themselves.
        return sp.getBoolean(QUEUE_DOWNLOADING, false);
    }

    public static void saveQueueDownloading(SharedPreferences sp, boolean value) {
        sp.edit().putBoolean(QUEUE_DOWNLOADING, value).apply();
    }

    public static boolean isDownloading(SharedPreferences sp) {
        return sp.getBoolean(DOWNLOADING, false);
    }

    public static void saveDownloading(SharedPreferences sp, boolean value) {
        sp.edit().putBoolean(DOWNLOADING, value).apply();
    }

    public static void saveNextDownloadQueue(SharedPreferences sp, Type type, List<String> urls) {
        // Stored as a JSON array string such as ["x/a.ogg","x/b.ogg"]. Saving replaces the type's
        // earlier queue instead of adding to it.
        sp.edit().putString(NEXT_QUEUE + type.name(), new JSONArray(urls).toString()).apply();
    }

    static List<String> getNextDownloadQueue(SharedPreferences sp, Type type) {
        List<String> urls = new ArrayList<>();
        try {
            // A missing key reads as an empty array. A parse error is swallowed and leaves the
            // list with whatever was read before it, often nothing.
            JSONArray array = new JSONArray(sp.getString(NEXT_QUEUE + type.name(), "[]"));
            for (int i = 0; i < array.length(); i++) {
                urls.add(array.getString(i));
            }
        } catch (JSONException ignored) {
        }
        return urls;
    }

    /** The name of the file the type downloaded last; empty when it has downloaded none. */
    public static String getLastDownloadedResource(SharedPreferences sp, Type type) {
        return sp.getString(LAST_DOWNLOADED + type.name(), "");
    }

    /** The file each type downloaded last, as JSON keyed by the type's number. */
    public static String getVersionMap(SharedPreferences sp) {
        // After sounds has downloaded b.ogg the result is {"1":"b.ogg"}. Before any download it is
        // {"1":""}.
        JSONObject map = new JSONObject();
        try {
            for (Type type : Type.values()) {
                map.put(String.valueOf(type.number), getLastDownloadedResource(sp, type));
            }
        } catch (JSONException ignored) {
        }
        return map.toString();
    }

    /**
     * Downloads every queued URL into files/&lt;type&gt;/ under the last segment of its path, then
     * calls complete, or failure at the first file that fails; either once, on the main thread.
     */
    public static void startDownload(Activity activity, SharedPreferences sp, OnCompleteListener complete, OnFailureListener failure) {
        Context context = activity.getApplicationContext();
        FileManager fileManager = new FileManager(context);
        // The downloads are collected and counted before any starts. This way remaining reaches
        // zero only at the last one, even if an early download reports back at once.
        List<Runnable> downloads = new ArrayList<>();
        AtomicInteger remaining = new AtomicInteger();
        // finished makes complete and failure mutually exclusive and each happens at most once.
        // The first failure wins, and anything reported after it is ignored.
        AtomicBoolean finished = new AtomicBoolean(false);
        for (Type type : Type.values()) {
            File dir = context.getFileStreamPath(type.name());
            for (String url : getNextDownloadQueue(sp, type)) {
                // The file is named after the URL's last path segment, so ".../sounds/bgm01.ogg"
                // is saved as bgm01.ogg. Two URLs that end in the same name write the same file.
                String name = Uri.parse(url).getLastPathSegment();
                remaining.incrementAndGet();
                downloads.add(() -> fileManager.download(url, new File(dir, name), result -> {
                    // Recorded for each file as it arrives. When downloads overlap, the key holds
                    // the file that finished last, and after a failure it still shows a file that
                    // succeeded.
                    sp.edit().putString(LAST_DOWNLOADED + type.name(), name).apply();
                    // Only the download that brings the count to zero, and only when no failure
                    // came first, clears every type's queue and reports completion. After a
                    // failure the queues are kept.
                    if (remaining.decrementAndGet() == 0 && finished.compareAndSet(false, true)) {
                        SharedPreferences.Editor editor = sp.edit();
                        for (Type queued : Type.values()) {
                            editor.remove(NEXT_QUEUE + queued.name());
                        }
                        editor.apply();
                        activity.runOnUiThread(complete::onComplete);
                    }
                }, e -> {
                    // A failure stops nothing else: the other downloads still run and save their
                    // names, but they can no longer report or clear the queues.
                    if (finished.compareAndSet(false, true)) {
                        activity.runOnUiThread(() -> failure.onFailure(e));
                    }
                }));
            }
        }
        // With nothing queued, complete is still called on the main thread, just as when downloads
        // finish.
        if (downloads.isEmpty()) {
            activity.runOnUiThread(complete::onComplete);
        }
        // Downloads start in queue order, with types in enum order.
        for (Runnable download : downloads) {
            download.run();
        }
    }
}
