/*
 * Message dialog for a missing network, with a single OK button.
 */
package ee.talsaro.emhi.ilm.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

import ee.talsaro.emhi.ilm.R;

/**
 * There is no network; OK closes it.
 */
public class NoConnectivityDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.no_connectivity)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
