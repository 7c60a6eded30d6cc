/*
 * Shows a dialog after a purchase that offers to download the bought package with audio, without
 * audio, or later. createInstance stores the package and the audio flag in static fields, so only
 * the most recent dialog's data is held. The view hides the audio choice when the audio size is
 * "0". A tap or a dismiss finishes the host activity, as a cancel does when an activity is
 * attached. When the audio flag is set, cancel and dismiss also fetch the store.
 */
package com.obreno.ui.dictionary;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obreno.activity.R;
import com.obreno.dictionary.Package;
import com.obreno.ui.activity.Dialog3Activity;
import com.obreno.utils.App;
import com.obreno.utils.ToastHelper;
import com.obreno.web.StoreInternetManager;

public class DownloadAudioDialog extends DialogFragment implements View.OnClickListener {

    private static boolean withAudio;
    public static Package dictionary;
    public static Dialog3Activity activity;

    /**
     * The instance carries no arguments, so a recreated dialog reads whatever static values were
     * set last.
     */
    public static DownloadAudioDialog createInstance(Package dictionary, boolean withAudio) {
        DownloadAudioDialog downloadAudioDialog = new DownloadAudioDialog();
        DownloadAudioDialog.dictionary = dictionary;
        DownloadAudioDialog.withAudio = withAudio;
        return downloadAudioDialog;
    }

    public static void setActivity(Dialog3Activity activity) {
        DownloadAudioDialog.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (withAudio) {
            StoreInternetManager.getInstance().fetchStore(false);
        }
        if (getActivity() != null)
            getActivity().finish();
    }

    @Override
    public void onClick(View view) {
        if (dictionary != null) {
            switch (view.getId()) {

                case R.id.btnWithAudio:
                    // Audio is downloaded only when free space in Mb is greater than the audio
                    // size parsed as a float, for example 120 > 85.5. Otherwise the package
                    // downloads without audio and a repeating not-enough-memory toast appears.
                    if (App.getFreeSpaceMb() > Float.valueOf(dictionary.getAudioSize())) {
                        dictionary.setEnabled(false);
                        StoreInternetManager.getInstance().downloadDictionary(dictionary, true);
                    } else {
                        StoreInternetManager.getInstance().downloadDictionary(dictionary, false);
                        ToastHelper.showRepeatingToast(App.getContext().getString(R.string.msg_not_enough_memory), 6L);
                    }
                    break;

                case R.id.btnWithoutAudio:
                    StoreInternetManager.getInstance().downloadDictionary(dictionary, false);
                    break;

                case R.id.btnDownloadLater:
                    if (getActivity() != null)
                        getActivity().finish();
                    break;

            }
        } else {
            // With no package set, the tap only refreshes the store.
            StoreInternetManager.getInstance().fetchStore(false);
        }

        // Dismissing also runs onDismiss, which finishes the activity as well.
        dismiss();
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String headText = dictionary.getName() + " " + getString(R.string.msg_purchase_complite);

        getDialog().setCanceledOnTouchOutside(false);
        View v = inflater.inflate(R.layout.dialog_download_audio, null);
        // An audio size of "0" leaves only the download-now and download-later choices.
        if (dictionary.getAudioSize().equals("0")) {
            v.findViewById(R.id.btnWithAudio).setVisibility(View.GONE);
            ((Button) v.findViewById(R.id.btnWithoutAudio)).setText(R.string.btn_download_now);
            ((Button) v.findViewById(R.id.btnDownloadLater)).setText(R.string.btn_download_later);
        } else {
            v.findViewById(R.id.btnWithAudio).setOnClickListener(this);
        }
        v.findViewById(R.id.btnWithoutAudio).setOnClickListener(this);
        v.findViewById(R.id.btnDownloadLater).setOnClickListener(this);
        ((TextView) v.findViewById(R.id.title)).setText(headText);
        // Removes the title bar and makes the window background transparent, so only the inflated
        // layout is drawn.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (withAudio) {
            StoreInternetManager.getInstance().fetchStore(false);
        }
        if (getActivity() != null)
            getActivity().finish();
    }
}
