/*
 * An OK-only dialog built from DialogManager's arguments. onCreateDialog hands the click listener
 * to the builder once, so setOnClickListener must be called before the dialog is created.
 * dismissForPause, by contrast, is read on each pause.
 */
package jp.pelleria.support;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A message with one OK button. It is dismissed when the activity pauses, unless
 * disableDismissForPause was called.
 */
public class OKDialogFragment extends DialogFragment {
    /**
     * Plain fields are not saved with the fragment's state. A fragment recreated after a
     * configuration change is a new instance with no listener and the default pause rule.
     */
    private DialogInterface.OnClickListener onClickListener;
    private boolean dismissForPause = true;

    public void setOnClickListener(DialogInterface.OnClickListener listener) {
        onClickListener = listener;
    }

    public void disableDismissForPause() {
        dismissForPause = false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments(this);
        // Not cancelable, so the OK button is the only way for the user to close it.
        setCancelable(false);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString(DialogManager.TITLE))
                .setMessage(args.getString(DialogManager.MESSAGE))
                .setPositiveButton(new MessageManager(requireActivity()).get("dialog.select.ok"), onClickListener)
                .create();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (dismissForPause) {
            // State loss is allowed because onPause can come after the state has been saved. The
            // dialog is then gone when the activity resumes.
            dismissAllowingStateLoss();
        }
    }

    /**
     * Shared by the app's dialog fragments. Missing arguments become an empty bundle, so the title
     * and message read as null and nothing throws.
     */
    static Bundle requireArguments(DialogFragment fragment) {
        Bundle args = fragment.getArguments();
        return args == null ? new Bundle() : args;
    }
}
