/*
 * Error dialog whose single button hands the retry to the hosting activity.
 */
package ee.talsaro.emhi.ilm.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import ee.talsaro.emhi.ilm.R;

/**
 * The feed could not be downloaded or read. OK asks the activity to download it again.
 */
public class FeedErrorDialog extends DialogFragment {
    /**
     * The hosting activity must implement this, or the cast in the click handler throws
     * ClassCastException.
     */
    public interface OnClickOKListener {
        void tryDownloadingAgain();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.feed_error)
                .setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((OnClickOKListener) getActivity()).tryDownloadingAgain();
                    }
                })
                .create();
    }
}
