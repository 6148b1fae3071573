/*
 * A two-button dialog built from DialogManager's arguments. setOnClickListeners must be called
 * before the dialog is created. A null listener leaves a button that only closes the dialog.
 */
package jp.pelleria.support;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A question with yes and no buttons; "YesText" and "NoText" in the arguments rename them.
 */
public class YesNoDialogFragment extends DialogFragment {
    private DialogInterface.OnClickListener yesListener;
    private DialogInterface.OnClickListener noListener;

    public void setOnClickListeners(DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
        yesListener = yes;
        noListener = no;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = OKDialogFragment.requireArguments(this);
        MessageManager messageManager = new MessageManager(requireActivity());
        // Not cancelable, so the user must choose one of the two buttons.
        setCancelable(false);
        return new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString(DialogManager.TITLE))
                .setMessage(args.getString(DialogManager.MESSAGE))
                .setPositiveButton(args.getString("YesText", messageManager.get("dialog.select.yes")), yesListener)
                .setNegativeButton(args.getString("NoText", messageManager.get("dialog.select.no")), noListener)
                .create();
    }
}
