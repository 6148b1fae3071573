/*
 * Builds a title-and-message AlertDialog from the arguments DialogManager set. If there are no
 * arguments, it falls back to OKDialogFragment's empty bundle.
 */
package jp.pelleria.support;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A message without buttons, such as "downloading"; the app hides it itself.
 */
public class NoButtonDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = OKDialogFragment.requireArguments(this);
        // Back and outside taps are ignored, so only a dismiss from code, such as
        // DialogManager.hideFragment, removes it.
        setCancelable(false);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString(DialogManager.TITLE))
                .setMessage(args.getString(DialogManager.MESSAGE))
                .create();
    }
}
