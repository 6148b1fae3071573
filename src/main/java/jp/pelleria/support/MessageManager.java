/*
 * Resolves text keys to string resources by name at run time, so keys need no R constants.
 * DialogManager and the dialog fragments pass their texts through it.
 */
package jp.pelleria.support;

import android.content.Context;

/**
 * Looks up the app's texts by key: "dialog.select.ok" is the string resource dialog_select_ok.
 */
public class MessageManager {
    private final Context context;

    public MessageManager(Context context) {
        this.context = context;
    }

    /**
     * Returns the key itself when no string resource has its name, so text that was already looked
     * up passes through unchanged.
     */
    public String get(String key) {
        if (key == null || key.isEmpty()) {
            return key;
        }
        // getIdentifier returns 0 for an unknown name. For example, "no.such.key" is looked up as
        // no_such_key and, when that is not found, comes back unchanged.
        int id = context.getResources().getIdentifier(key.replace('.', '_'), "string", context.getPackageName());
        return id == 0 ? key : context.getString(id);
    }
}
