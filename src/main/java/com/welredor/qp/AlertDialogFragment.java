package com.welredor.qp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

/**
 * An alert (title, optional icon, message, OK and optional cancel button) or a given dialog, shown
 * as a fragment so it survives the fragment manager's lifecycle. The listeners are kept in fields.
 */
public class AlertDialogFragment extends DialogFragment {
    /**
     * The listeners are kept only in fields, not in the arguments bundle, so a fragment that the
     * framework recreates from saved state starts with them null.
     */
    private DialogInterface.OnClickListener myOkListener;
    private DialogInterface.OnClickListener myCancelButtonListener;
    private DialogInterface.OnCancelListener myCancelListener;
    private Dialog myDialog;

    /**
     * @param cancelId the cancel button's text, or -1 for no cancel button
     */
    public static void showFragmentDialog(FragmentManager fm, String tag, int titleId, String message, int okId,
            DialogInterface.OnClickListener ok, int cancelId, DialogInterface.OnClickListener cancel,
            boolean cancelable) {
        AlertDialogFragment fragment = newInstance(titleId, 0, message, okId, ok, cancelId, cancel);
        fragment.setCancelable(cancelable);
        fragment.show(fm, tag);
    }

    /**
     * @param iconId the icon, or 0 for none
     * @param cancelId the cancel button's text, or -1 for no cancel button
     */
    public static AlertDialogFragment newInstance(int titleId, int iconId, String message, int okId,
            DialogInterface.OnClickListener ok, int cancelId, DialogInterface.OnClickListener cancel) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putInt("titleId", titleId);
        args.putInt("iconId", iconId);
        args.putString("message", message);
        args.putInt("okId", okId);
        args.putInt("cancelId", cancelId);
        fragment.setArguments(args);
        fragment.myOkListener = ok;
        fragment.myCancelButtonListener = cancel;
        return fragment;
    }

    /**
     * Wraps a ready-made dialog, such as the Play-services error dialog.
     */
    public static AlertDialogFragment newInstance(Dialog dialog) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        // A wrapped dialog has no arguments bundle; onCreateDialog has to return it before
        // anything reads the arguments.
        fragment.myDialog = dialog;
        return fragment;
    }

    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        myCancelListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Checked first because getArguments() is null for a fragment made by newInstance(Dialog).
        if (myDialog != null) {
            return myDialog;
        }
        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setTitle(args.getInt("titleId"))
            .setMessage(args.getString("message"))
            .setPositiveButton(args.getInt("okId"), myOkListener);
        // The two "none" values differ: 0 means no icon, -1 means no cancel button.
        if (args.getInt("iconId") != 0) {
            builder.setIcon(args.getInt("iconId"));
        }
        if (args.getInt("cancelId") != -1) {
            builder.setNegativeButton(args.getInt("cancelId"), myCancelButtonListener);
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // This runs on back or an outside touch, and only while the fragment is cancelable. The
        // negative button dismisses without cancelling and only calls myCancelButtonListener.
        super.onCancel(dialog);
        if (myCancelListener != null) {
            myCancelListener.onCancel(dialog);
        }
    }
}
