/*
 * Indeterminate progress dialog that forwards its cancellation to the hosting activity.
 */
package ee.talsaro.emhi.ilm.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import ee.talsaro.emhi.ilm.R;

/**
 * Shown while the location is found. Cancelling it tells the activity to stop the search.
 */
public class GPSProgressDialog extends DialogFragment {
    public interface OnCancelListener {
        void onCancelGPSProgress();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getText(R.string.gps_progress));
        dialog.setIndeterminate(true);
        return dialog;
    }

    /**
     * Runs when the dialog is cancelled, by back, an outside touch or cancel(), but not on
     * dismiss(); the activity must implement OnCancelListener or the cast throws
     * ClassCastException.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ((OnCancelListener) getActivity()).onCancelGPSProgress();
    }
}
