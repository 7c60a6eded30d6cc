/*
 * Shows the license page in a WebView, with a checkbox that must be ticked before the buy button
 * starts a purchase. The three static flags are shared by all instances. onCreateView restores the
 * checkbox from licenseAccepted and sets shown. A confirmed purchase clears both flags, marks
 * DictionaryInfoFragment.isPendingPurchase, starts the store's purchase flow and tells the hosting
 * StoreActivity.
 */
package com.obreno.ui.dictionary;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.obreno.activity.R;
import com.obreno.ui.activity.StoreActivity;
import com.obreno.web.StoreInternetManager;

public class PurchaseFragment extends Fragment {
    /**
     * These are static, so they outlive any one fragment view and every instance reads the same
     * values.
     */
    public static boolean shown = false;
    public static boolean licenseAccepted = false;
    public static boolean downloadMode = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_confirm_purchase, container, false);
        WebView webView = (WebView) view.findViewById(R.id.web_view);
        webView.loadUrl(StoreInternetManager.getLicenseUrl());
        final CheckBox box = (CheckBox) view.findViewById(R.id.checkBox);
        box.setChecked(licenseAccepted);
        ((Button) view.findViewById(R.id.b_buy)).setTextColor(getResources().getColor(R.color.license_button_inactive));
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saved statically, so a recreated view can restore the tick.
                licenseAccepted = isChecked;
                if (isChecked) {
                    ((Button) view.findViewById(R.id.b_buy)).setTextColor(getResources().getColor(R.color.white));
                } else {
                    ((Button) view.findViewById(R.id.b_buy)).setTextColor(getResources().getColor(R.color.license_button_inactive));
                }
            }
        });
        view.findViewById(R.id.b_buy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (box != null) {
                    // Both a ticked box and a non-null license URL are needed. Otherwise the click
                    // does nothing.
                    if (box.isChecked() && StoreInternetManager.getLicenseUrl() != null) {
                        // Clears both flags so the next showing starts unticked.
                        licenseAccepted = false;
                        shown = false;
                        // The host activity must be a StoreActivity, since it is cast to one.
                        if (StoreInternetManager.getInstance() != null) {
                            DictionaryInfoFragment.isPendingPurchase = true;
                            StoreInternetManager.getInstance().startPurchaseFlow();
                            ((StoreActivity) getActivity()).onPurchaseStarted();
                        }
                    }
                }
            }
        });
        // downloadMode only changes the button label; the click handler stays the same.
        if (downloadMode) {
            ((Button) view.findViewById(R.id.b_buy)).setText(getResources().getString(R.string.btn_download));
        }
        shown = true;
        return view;
    }
}
