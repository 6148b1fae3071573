/*
 * Registry of named callbacks that page URLs trigger. add stores each callback under its name in
 * insertion order. execute then looks in the URL for name{argument} for every registered name and
 * calls each match, so one URL can run several functions in the order they were added. Both
 * methods are synchronized on the class, so a registration made during a scan waits until the scan
 * ends.
 */
package jp.pelleria.debug;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import jp.pelleria.support.Str;

/**
 * Functions that a page runs by carrying name{argument} in its URL.
 */
public class FunctionManager {
    private static final Map<String, Consumer<String>> functions = new LinkedHashMap<>();

    /** A function added again under the same name replaces the earlier one. */
    public static synchronized void add(String name, Consumer<String> function) {
        functions.put(name, function);
    }

    public static synchronized void execute(String url) {
        for (Map.Entry<String, Consumer<String>> entry : functions.entrySet()) {
            // Null means the URL has no name{...} for this key. Empty braces give an empty
            // argument, which still runs the function.
            String argument = Str.getCustomSchemeArgument(entry.getKey(), url);
            if (argument != null) {
                entry.getValue().accept(argument);
            }
        }
    }
}
