/*
 * Indeterminate progress dialog whose message comes from a string resource.
 */
package ee.talsaro.emhi.ilm.fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

import ee.talsaro.emhi.ilm.R;

/**
 * Shown while the station list downloads.
 */
public class FetchingStationsDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getText(R.string.fetching_stations));
        // Indeterminate mode shows a spinner, since the download reports no progress value.
        dialog.setIndeterminate(true);
        return dialog;
    }
}
