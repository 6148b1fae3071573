/*
 * Serves web resource requests from files kept under the app cache directory, downloading each
 * file the first time it is asked for. getResponse turns the URL into a cache path and picks a
 * MIME type from the extension. It rejects paths that resolve outside the base directory, starts a
 * download through FileManager when the file is absent, and opens the file as a 200 response.
 * Downloads queued on the pool report to the listener set through setLoadCompleteAllListener, and
 * only downloads started after it is set receive it. The deleteUnusedFiles methods remove whole
 * query-string directories under the base that are not named in a given list.
 */
package jp.pelleria.file;

import android.content.Context;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jp.pelleria.support.Str;
import jp.pelleria.support.ThreadPoolManager;
import jp.pelleria.web.entity.WebViewHelper;

public class CacheManager {
    private FileManager fileManager;
    private ThreadPoolManager.CompleteListener loadCompleteAllListener;

    private final String NO_PARAM = "no-param";
    private final String BASE_DIR = "crz7";

    public CacheManager(Context context) {
        fileManager = new FileManager(context);
    }

    public void setLoadCompleteAllListener(ThreadPoolManager.CompleteListener loadCompleteAllListener) {
        this.loadCompleteAllListener = loadCompleteAllListener;
    }

    /**
     * Returns null when any step fails: no path, no extension, an unsupported type, a path outside
     * the base, or a file that cannot be opened.
     */
    public WebResourceResponse getResponse(String resource) {
        String path = this.getCachePath(resource);
        if (path == null) return null;

        String fileType = Str.getLast(path, ".");
        if (fileType == null) return null;
        // Only the extensions listed in getContentType are served from the cache; any other type
        // gets null here.
        String mime = this.getContentType(fileType);
        if (mime == null) return null;

        File file = fileManager.getCacheFile(path);
        // A name with ".." segments can resolve outside crz7; such a file is neither downloaded
        // nor read.
        if (!this.isInsideBaseDir(file)) return null;
        this.downloadIfNeeded(file, resource);
        return this.createResponse(file, mime);
    }

    /**
     * If the part after the domain is split at "?" into name img/a.png and params v=3, the path is
     * crz7/v=3/img/a.png, so each distinct query string gets its own copy of the file. Without a
     * query the path is crz7/no-param/img/a.png.
     */
    private String getCachePath(String resource) {
        String domain = WebViewHelper.getDomain(resource);
        String result = Str.getAfter(resource, domain + "/");
        if (result == null) return null;
        if (!result.contains("?")) {
            return BASE_DIR + "/" + NO_PARAM + "/" + result;
        }
        String params = Str.getAfter(result, "?");
        String name = Str.getBefore(result, "?");
        return BASE_DIR + "/" + params + "/" + name;
    }

    private boolean isInsideBaseDir(File file) {
        try {
            // The trailing separator keeps a sibling such as crz7x from matching the prefix crz7,
            // and it also rejects the base directory itself.
            String base = fileManager.getCacheFile(BASE_DIR).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Only existence is checked, so a cached file is never refreshed until its directory is
     * removed by deleteUnusedFiles.
     */
    private void downloadIfNeeded(File file, String resource) {
        if (!file.exists()) {
            fileManager.downloadStream(resource, file, null, null, loadCompleteAllListener);
        }
    }

    private String getContentType(String fileType) {
        switch (fileType) {
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "mp3":
                return "audio/mpeg";
            case "css":
                return "text/css";
            case "js":
                return "text/javascript";
            case "json":
                return "application/json";
            default:
                return null;
        }
    }

    private WebResourceResponse createResponse(File file, String contentType) {
        HashMap<String, String> headers = new HashMap<String, String>() {{
            // Lets pages from any origin read the cached response.
            put("Access-Control-Allow-Origin", "*");
        }};
        try {
            // A missing file raises FileNotFoundException, which is an IOException, so null is
            // returned; that includes a file whose pool download has not finished yet.
            return this.createResponse(headers, new FileInputStream(file), contentType);
        } catch (IOException e) {
            return null;
        }
    }

    private WebResourceResponse createResponse(HashMap<String, String> headers, InputStream input, String contentType) {
        return new WebResourceResponse(contentType, null, 200, "OK", headers, input);
    }


    private ArrayList<File> getExistFilesList() {
        return this.getExistFilesList(BASE_DIR);
    }

    /**
     * Collects only the direct subdirectories, one per query string; plain files lying directly in
     * the directory are skipped, and a missing directory makes listFiles return null, which gives
     * an empty list.
     */
    private ArrayList<File> getExistFilesList(String name) {
        ArrayList<File> result = new ArrayList<>();
        File dir = fileManager.getCacheFile(name);
        File[] all = dir.listFiles();
        if (all == null) {
            return result;
        }
        for (File file : all) {
            if (file.isDirectory()) {
                result.add(file);
            }
        }
        return result;
    }

    /**
     * An empty list together with false removes every directory, no-param included.
     */
    public void deleteUnusedFilesAll() {
        this.deleteUnusedFiles(new ArrayList<>(), false);
    }

    public void deleteUnusedFiles(ArrayList<String> allUsedFiles) {
        this.deleteUnusedFiles(allUsedFiles, true);
    }

    /**
     * Names are compared with the directory names, which are the query strings. For example, with
     * ["v=3"] and isKeepDefaultDir true, crz7/v=3 and crz7/no-param are kept and crz7/v=2 is
     * deleted.
     */
    public void deleteUnusedFiles(ArrayList<String> allUsedFiles, boolean isKeepDefaultDir) {
        ArrayList<File> allExistFiles = this.getExistFilesList();
        for (File file : allExistFiles) {
            String name = file.getName();
            if (allUsedFiles.contains(name)) {
                continue;
            }
            if (isKeepDefaultDir && name.equals(NO_PARAM)) {
                continue;
            }
            fileManager.delete(file);
        }
    }

}
