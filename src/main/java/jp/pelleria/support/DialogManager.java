/*
 * Shows DialogFragments whose arguments carry a title and message under TITLE and MESSAGE, the
 * keys the dialog fragments read back in onCreateDialog. setDialogFragmentBase derives both text
 * keys from one base key. setDialogFragmentKeys resolves them through MessageManager and adds the
 * fragment, and hideFragment dismisses it. Every change is posted to the UI thread, so callers may
 * be on any thread.
 */
package jp.pelleria.support;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/**
 * Shows the app's dialog fragments with texts looked up by key.
 */
public class DialogManager {
    public static final String TITLE = "title";
    public static final String MESSAGE = "message";

    public interface OnShowFragmentListener {
        void onShow(DialogFragment fragment, Bundle bundle);
    }

    /**
     * Shows the dialog with the texts of baseKey + ".title" and baseKey + ".body".
     */
    public static void setDialogFragmentBase(FragmentActivity activity, DialogFragment fragment, String baseKey, String tag, OnShowFragmentListener listener) {
        setDialogFragmentKeys(activity, fragment, baseKey + ".title", baseKey + ".body", tag, listener);
    }

    /**
     * An empty title key shows no title. The listener sees the fragment and its arguments before
     * it shows; a fragment already showing is shown again with the new texts.
     */
    public static void setDialogFragmentKeys(FragmentActivity activity, DialogFragment fragment, String titleKey, String messageKey, String tag, OnShowFragmentListener listener) {
        activity.runOnUiThread(() -> {
            MessageManager messageManager = new MessageManager(activity);
            FragmentManager manager = activity.getSupportFragmentManager();
            // Dismissing the fragment and then running the pending transactions removes the old
            // instance before it is added again. Adding a fragment that is still added would throw
            // IllegalStateException.
            if (fragment.isAdded()) {
                fragment.dismissAllowingStateLoss();
                manager.executePendingTransactions();
            }
            Bundle bundle = new Bundle();
            bundle.putString(TITLE, messageManager.get(titleKey));
            bundle.putString(MESSAGE, messageManager.get(messageKey));
            // The listener runs before setArguments, so it can put extra entries in the bundle,
            // such as YesNoDialogFragment's YesText and NoText.
            if (listener != null) {
                listener.onShow(fragment, bundle);
            }
            fragment.setArguments(bundle);
            // commitAllowingStateLoss keeps a dialog requested after onSaveInstanceState from
            // throwing, but such a dialog may not survive a restore.
            manager.beginTransaction().add(fragment, tag).commitAllowingStateLoss();
        });
    }

    public static void hideFragment(FragmentActivity activity, DialogFragment fragment) {
        activity.runOnUiThread(() -> {
            // A fragment that was never shown, or is already dismissed, is left alone.
            if (fragment.isAdded()) {
                fragment.dismissAllowingStateLoss();
            }
        });
    }
}
