/*
 * Builds a fixed alert dialog whose title, message and OK button text come from string resources;
 * the button has a null listener, so pressing it only dismisses the dialog.
 */
package com.jalvoro.owner.weathercondition;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class AlertDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.error_title)
                .setMessage(R.string.error_message)
                .setPositiveButton(R.string.error_ok_button, null);
        return builder.create();
    }
}
