/*
 * Downloads URLs into local files and builds paths under the app cache directory. downloadStream
 * creates a temp file in cache/tmp, then either queues downloadTempStream on the shared pool under
 * the Download key or runs it on the caller's thread. That method copies the stream into the temp
 * file and moves it over the target, then calls success; on an error it deletes the target and
 * calls failure. Only the pooled path forwards a result to the complete listener. Static helpers
 * compare free space on the data directory with a 50 MB floor.
 */
package jp.pelleria.file;

import android.content.Context;
import android.util.Base64;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jp.pelleria.support.Environment;
import jp.pelleria.support.ThreadPoolManager;

public class FileManager {

    private final String PREFIX = "file";
    private FileOperator fileOperator;
    private Context context;
    private ThreadPoolManager threadPoolManager;

    public FileManager(Context context) {
        this.context = context;
        fileOperator = new FileOperator();
        threadPoolManager = ThreadPoolManager.getInstance();
    }

    // ##### LifeCycle #####

    public void downloadStream(
            String url, File local,
            OnSuccessListener<Object> success, OnFailureListener failure,
            ThreadPoolManager.CompleteListener completeListener) {
        // The temp file is created on the caller's thread before anything is queued; if it cannot
        // be created, no download happens and no callback fires.
        File tempFile = this.getTempFile();
        if (tempFile == null) return;

        if (this.isUseThread(url)) {
            threadPoolManager.add(
                    ThreadPoolManager.PoolKey.Download,
                    () -> downloadTempStream(url, tempFile, local, success, failure),
                    (value) -> {
                        // download passes null here, so the listener is optional.
                        if (completeListener != null) {
                            completeListener.onComplete(value);
                        }
                    });
        } else {
            this.downloadTempStream(url, tempFile, local, success, failure);
        }
    }

    /**
     * A URL containing ".js?" runs on the caller's thread and blocks it; for example "app.js?v=2"
     * runs directly, while "app.js" and "a.png?v=2" go to the pool.
     */
    private boolean isUseThread(String url) {
        return !url.contains(".js?");
    }

    private void downloadTempStream(
            String url, File tempFile, File local,
            OnSuccessListener<Object> success, OnFailureListener failure
    ) {
        InputStream input;
        try {
            URL downloadUrl = new URL(url);
            // When Environment requires it, a Basic Authorization header is built by
            // Base64-encoding the fixed userpass string without line breaks.
            if (Environment.mustBasicAuth()) {
                URLConnection uc = downloadUrl.openConnection();
                String userpass = ":";
                String basicAuth = "Basic " + Base64.encodeToString(userpass.getBytes(), Base64.NO_WRAP);
                uc.setRequestProperty("Authorization", basicAuth);
                input = uc.getInputStream();
            } else {
                input = downloadUrl.openStream();
            }
            DataInputStream in = new DataInputStream(input);
            try (FileOutputStream out = new FileOutputStream(tempFile)) {
                fileOperator.copy(in, out);
                // The finished file is moved into place in one step, replacing any older one, so a
                // reader never finds local half written and parallel downloads of it never delete
                // each other's result.
                fileOperator.makeDir(local.getAbsolutePath());
                // An IOException here, including one from ATOMIC_MOVE when an atomic move is
                // impossible, goes to the inner catch, which deletes local and so also removes any
                // older copy.
                Files.move(tempFile.toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                if (success != null) {
                    success.onSuccess(null);
                }
            } catch (IOException e) {
                this.stopDownloadForError(local, failure, e);
            }

        } catch (Exception e) {
            // Catches errors from building the URL and opening the connection, which happen before
            // the inner try is reached.
            this.stopDownloadForError(local, failure, e);
        } finally {
            // Left only by a failed download; a finished one has been moved to local.
            fileOperator.delete(tempFile);
        }
    }

    /**
     * Same as downloadStream without a complete listener, so a pooled result is not reported.
     */
    public void download(
            String url, File local,
            OnSuccessListener<Object> success,
            OnFailureListener failure) {

        this.downloadStream(url, local, success, failure, null);
    }

    // ##### File #####

    public File getCacheFile(String path) {
        // The path may contain slashes. Nothing is checked or created here, and the returned File
        // may not exist.
        String url = context.getCacheDir().getAbsolutePath() + "/" + path;
        return new File(url);
    }

    private File getTempFile() {
        try {
            File dir = this.getCacheFile("tmp");
            dir.mkdirs();
            // The empty suffix gives a name with no extension, and each call gets a unique name,
            // so parallel downloads never share a temp file.
            return File.createTempFile(PREFIX, "", dir);
        } catch (IOException e) {
            return null;
        }
    }

    private void stopDownloadForError(File local, OnFailureListener failure, Exception e) {
        // Deletes local recursively if it is a directory.
        fileOperator.delete(local);
        if (failure != null) {
            failure.onFailure(e);
        }
    }

    public void delete(File file) {
        fileOperator.delete(file);
    }

    // ##### Storage Static #####

    private static final long STORAGE_UNIT = 1024;
    /**
     * 1024 × 1024 × 50 = 52,428,800 bytes.
     */
    private static final long REQUIRE_DOWNLOAD_FREE_SPACE = STORAGE_UNIT * 1024 * 50L; // 50MB

    public static long getFreeSpace() {
        File file = android.os.Environment.getDataDirectory();
        // File.getFreeSpace counts all unallocated bytes on that partition, which can be more than
        // the app may use.
        return file.getFreeSpace();
    }

    public static boolean canDownload() {
        return FileManager.getFreeSpace() >= REQUIRE_DOWNLOAD_FREE_SPACE;
    }
}
