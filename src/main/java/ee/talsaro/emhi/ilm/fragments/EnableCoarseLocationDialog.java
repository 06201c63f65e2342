/*
 * Dialog saying that network location is off, with one button that opens the system location
 * settings and a cancel button that only closes it.
 */
package ee.talsaro.emhi.ilm.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import ee.talsaro.emhi.ilm.R;

/**
 * Network location is off; a button opens the system's location settings.
 */
public class EnableCoarseLocationDialog extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.enable_coarse_location)
                .setPositiveButton(R.string.location_settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The fragment starts the settings screen itself; the positive button also
                        // dismisses the dialog, so coming back from settings shows the screen
                        // underneath.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
