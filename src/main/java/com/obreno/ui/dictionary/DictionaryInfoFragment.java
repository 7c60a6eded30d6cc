/*
 * Shows one store package's details and picks a single action button for it (open, download,
 * update or buy) from the package state and whether a local group exists for it, then wires that
 * button to the store manager. The state lives in static fields shared with other screens: the
 * package set through setDictionary before the view is built, actionState, the buy-click latch
 * canClickBuy and the promo text. For paid packages with saved credentials, a promo field sends a
 * code through buyWithPromoCode. The answer comes back to onPromoPrice, which restyles the price
 * and swaps the buy listener, and emptying the field restores the plain buy state. Lifecycle hooks
 * reopen the click latch on resume, clear the downloading mark on stop and may refetch store data
 * on destroy.
 */
package com.obreno.ui.dictionary;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.obreno.activity.R;
import com.obreno.database.DictionaryStore;
import com.obreno.dictionary.Package;
import com.obreno.dictionary.WordItem;
import com.obreno.ui.activity.GroupsActivity;
import com.obreno.ui.activity.StoreActivity;
import com.obreno.utils.App;
import com.obreno.utils.AppSettings;
import com.obreno.utils.CredentialsListener;
import com.obreno.web.StoreInternetManager;

/**
 * Implements CredentialsListener so the store manager can report a promo-code result back through
 * onPromoPrice.
 */
public class DictionaryInfoFragment extends Fragment implements CredentialsListener{


    /**
     * Stays null until onCreateView runs; only the accepted-code branch of onPromoPrice checks it
     * before use.
     */
    public View rootView;
    /**
     * Set to true at the end of every onCreateView and cleared when the update dialog's yes button
     * is pressed.
     */
    public static boolean infoShown = false;
    public static boolean isPendingPurchase = false;
    /**
     * Latch against repeated purchases: each buy listener sets it to false before starting a
     * purchase, and only onResume sets it back to true, so a second tap before the screen resumes
     * does nothing.
     */
    public static boolean canClickBuy = true;
    /**
     * When true, the next onDestroy skips fetchStoreData and resets this to false, so it
     * suppresses exactly one refetch.
     */
    public static boolean keepStoreAlive = false;
    /**
     * Holds the decoded id from the last accepted promo code in onPromoPrice.
     */
    public static String promoCode;
    /**
     * Only the first buy listener built in onCreateView reads this; while it is true that button
     * ignores taps.
     */
    public static boolean blockPurchase = false;
    /**
     * Static, so it outlives any fragment instance and must be set through setDictionary before
     * onCreateView for the layout to be filled.
     */
    private static Package dictionary;
    /**
     * Holds the last non-empty promo field text and is reset to "" when the field is emptied; it
     * is sent along with promo purchases.
     */
    private static String promoText = "";
    // 1 - open, 2 - download, 3 - update, 4 - buy
    public static int actionState = 0;

    public static Package getDictionary() {
        return dictionary;
    }

    /**
     * A value set here is overwritten by the rules in onCreateView whenever one of them matches.
     */
    public static void setActionState(int actionState) {
        DictionaryInfoFragment.actionState = actionState;
    }

    public static void setDictionary(Package dictionary) {
        DictionaryInfoFragment.dictionary = dictionary;
    }

    public static String getPromoText() {
        return promoText;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Kept in a field because onPromoPrice and the listeners update these views after
        // inflation. With no dictionary set, the layout is returned unfilled.
        rootView = inflater.inflate(R.layout.fragment_dictionary_info, container, false);
        if(dictionary != null){
            ((TextView)rootView.findViewById(R.id.name)).setText(dictionary.getName());
            ((TextView)rootView.findViewById(R.id.lang)).setText(dictionary.getFirstLanguage()+" > "+dictionary.getSecondLanguage());
            ((TextView)rootView.findViewById(R.id.description)).setText(dictionary.getShortDescription());
            ((TextView)rootView.findViewById(R.id.words_count)).setText(dictionary.getWordCount());
            ((TextView)rootView.findViewById(R.id.audio_size)).setText(dictionary.getAudioSize()+" Mb");
            // This local is reused: for a zero price it is replaced by the free label before being
            // shown.
            String price = dictionary.getPrice();
            ((TextView)rootView.findViewById(R.id.base_price)).setText(price);
            ((TextView)rootView.findViewById(R.id.base_price)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
            ((WebView)rootView.findViewById(R.id.web_view)).setWebViewClient(new WebViewClient(){
                @Override
                public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                    builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.proceed();
                        }
                    });
                    builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
                    final AlertDialog dialog = builder.create();
                    dialog.show();

                }
            });
            ((WebView)rootView.findViewById(R.id.web_view)).getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            ((WebView)rootView.findViewById(R.id.web_view)).getSettings().setJavaScriptEnabled(true);
            ((WebView)rootView.findViewById(R.id.web_view)).getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            ((WebView)rootView.findViewById(R.id.web_view)).loadUrl(dictionary.getDescriptionUrl());
            ((WebView)rootView.findViewById(R.id.web_view)).setWebChromeClient(new WebChromeClient());
            // The audio row is shown only when a size is given and is not the string "0".
            // INVISIBLE still keeps the row's space in the layout.
            if(dictionary.getAudioSize() != null && !dictionary.getAudioSize().equals("0")){
                rootView.findViewById(R.id.audio_layout).setVisibility(View.VISIBLE);
            }else{
                rootView.findViewById(R.id.audio_layout).setVisibility(View.INVISIBLE);
            }
            // Prices are compared as the literal string "0,00", the free form used throughout this
            // class, so "1,99" takes the else branch. PurchaseFragment's downloadMode follows this
            // test.
            if(price.equals("0,00")){
                price = App.getContext().getString(R.string.title_dictionary_free);
                PurchaseFragment.downloadMode = true;
                // remove promo code line
                rootView.findViewById(R.id.promo_edit_text).setVisibility(View.GONE);
                rootView.findViewById(R.id.status_promo_button).setVisibility(View.GONE);
                rootView.findViewById(R.id.buy_cheaper).setVisibility(View.GONE);
                ((TextView)rootView.findViewById(R.id.base_price)).setText(price);
                ((TextView)rootView.findViewById(R.id.base_price)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
            }else{
                PurchaseFragment.downloadMode = false;
            }
            // Without saved credentials the promo row is hidden whatever the price.
            if(!AppSettings.hasSavedCredentials()){
                rootView.findViewById(R.id.promo_edit_text).setVisibility(View.GONE);
                rootView.findViewById(R.id.status_promo_button).setVisibility(View.GONE);
                rootView.findViewById(R.id.buy_cheaper).setVisibility(View.GONE);
            }else{
                rootView.findViewById(R.id.buy_cheaper).setVisibility(View.VISIBLE);
            }

            // All action buttons start hidden; the switch below reveals only the set that belongs
            // to actionState.
            rootView.findViewById(R.id.b_open).setVisibility(View.GONE);
            rootView.findViewById(R.id.b_download).setVisibility(View.GONE);
            rootView.findViewById(R.id.b_update).setVisibility(View.GONE);

            rootView.findViewById(R.id.promo_empty_and_buy).setVisibility(View.GONE);
            rootView.findViewById(R.id.b_buy_green).setVisibility(View.GONE);
            rootView.findViewById(R.id.b_activate).setVisibility(View.GONE);

            rootView.findViewById(R.id.b_buy_green).setVisibility(View.GONE);
            rootView.findViewById(R.id.buy_cheaper).setVisibility(View.GONE);


            // The rules run in order and later ones win. With audio playing, action "buy" and a
            // group present, the value goes 3, then 4, and stays 4. With a group and no audio
            // playing it ends at 1 whatever the action. With no group and an action other than
            // "buy" it ends at 2.
            if(dictionary.isAudioPlaying())
                actionState = 3;

            if(dictionary.getAction().equals("buy"))
                actionState = 4;

            // The group key is the lowercased package id, "@", and the lowercased login, or the id
            // plus "@" alone without credentials. For example, id "ABC" with login "Ann" gives
            // "abc@ann".
            WordItem group;
            if(AppSettings.hasSavedCredentials())
                group = DictionaryStore.getInstance().getGroup(dictionary.getId().toLowerCase() + "@" + AppSettings.getCredentials().getLogin().toLowerCase());
            else
                group = DictionaryStore.getInstance().getGroup(dictionary.getId().toLowerCase() + "@");

            if(group == null && !dictionary.getAction().equals("buy")){
                actionState = 2;
            }

            if(group != null && !dictionary.isAudioPlaying()){
                actionState = 1;
            }

            switch (actionState){
                case 0:
                    break;
                case 1:
                    rootView.findViewById(R.id.b_open).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.b_open).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The group key is rebuilt with the login at click time. The group is
                            // handed to GroupsActivity, which is told to refresh on resume before
                            // it is started.
                            GroupsActivity.setPendingGroup(DictionaryStore.getInstance().getGroup(dictionary.getId().toLowerCase() + "@" + AppSettings.getCredentials().getLogin().toLowerCase()));
                            Intent groupsIntent = new Intent(getActivity(), GroupsActivity.class);
                            GroupsActivity.setRefreshOnResume(true);
                            getActivity().startActivity(groupsIntent);
                        }
                    });
                    break;
                case 2:
                    rootView.findViewById(R.id.b_download).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.b_download).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StoreInternetManager.getInstance().openDictionary(dictionary.getId(),true, null, false);
                        }
                    });
                    break;
                case 3:
                    rootView.findViewById(R.id.b_update).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.b_update).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showUpdateDialog(dictionary);
                        }
                    });
                    break;
                case 4:
                    rootView.findViewById(R.id.promo_empty_and_buy).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.b_buy_green).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.buy_cheaper).setVisibility(View.VISIBLE);
                    rootView.findViewById(R.id.buy_cheaper).setVisibility(View.GONE);
                    // A zero-price package in the buy state gets the free label on its buy button
                    // and loses the promo row.
                    if(dictionary.getPrice().equals("0,00")){
                        price = App.getContext().getString(R.string.title_dictionary_free);
                        ((TextView)rootView.findViewById(R.id.b_buy_green)).setText(price);
                        rootView.findViewById(R.id.promo_edit_text).setVisibility(View.GONE);
                        rootView.findViewById(R.id.status_promo_button).setVisibility(View.GONE);
                        rootView.findViewById(R.id.buy_cheaper).setVisibility(View.GONE);
                        ((TextView)rootView.findViewById(R.id.base_price)).setText(price);
                        ((TextView)rootView.findViewById(R.id.base_price)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
                    }else{
                        ((Button)rootView.findViewById(R.id.b_buy_green)).setText(getString(R.string.btn_buy_dictionary) + " " + dictionary.getPrice());
                    }
                    rootView.findViewById(R.id.b_buy_green).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Taps are dropped while purchases are blocked or the latch is closed.
                            if(blockPurchase || !canClickBuy)
                                return;
                            // If authorization is needed, the keyboard is hidden first and
                            // authorization starts. The latch stays open, so the user can tap
                            // again afterwards.
                            if(AppSettings.needsAuthorization()) {
                                View view = getActivity().getCurrentFocus();
                                if (view != null) {
                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                }
                                ((StoreActivity)getActivity()).startAuthorization();
                            }else{
                                // The latch closes before the purchase call and reopens only in
                                // onResume.
                                DictionaryInfoFragment.canClickBuy = false;
                                if(dictionary.getPrice().equals("0,00")){
                                    StoreInternetManager.obtainInstance((StoreActivity) getActivity()).buyFreeDictionary(dictionary.getId());
                                }else{
                                    StoreInternetManager.obtainInstance((StoreActivity) getActivity()).buyDictionaryOnGoogle(dictionary);
                                }
                            }
                        }
                    });
                    // Sends the field text as a promo code. The field stays disabled until
                    // onPromoPrice re-enables it.
                    rootView.findViewById(R.id.b_activate).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Sends the field text as it is now. The result returns to this
                            // fragment's onPromoPrice.
                            StoreInternetManager.getInstance().buyWithPromoCode(DictionaryInfoFragment.this, dictionary.getId(), ((EditText)rootView.findViewById(R.id.promo_edit_text)).getText().toString());
                            rootView.findViewById(R.id.promo_edit_text).setEnabled(false);
                        }
                    });


                    ((EditText)rootView.findViewById(R.id.promo_edit_text)).addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // Any non-empty text swaps the buy button for the activate button and
                            // records the text. For example, typing "A" hides b_buy_green and sets
                            // promoText to "A".
                            if(s.length() >= 1){
                                rootView.findViewById(R.id.status_promo_button).setVisibility(View.VISIBLE);
                                rootView.findViewById(R.id.b_activate).setVisibility(View.VISIBLE);
                                rootView.findViewById(R.id.b_buy_green).setVisibility(View.GONE);
                                promoText = s.toString();
                            }else{
                                // Emptying the field restores the plain buy state. It undoes the
                                // strike-through, colour, icon and background set by onPromoPrice
                                // and reinstalls a plain buy listener in place of any promo one.
                                rootView.findViewById(R.id.status_promo_button).setVisibility(View.GONE);
                                rootView.findViewById(R.id.b_activate).setVisibility(View.GONE);
                                rootView.findViewById(R.id.b_buy_green).setVisibility(View.VISIBLE);
                                ((TextView)rootView.findViewById(R.id.base_price)).setPaintFlags(((TextView)rootView.findViewById(R.id.base_price)).getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                                ((EditText)rootView.findViewById(R.id.promo_edit_text)).setTextColor(getResources().getColor(R.color.store_text_black));
                                ((ImageView)rootView.findViewById(R.id.status_promo_button)).setImageResource(R.drawable.icon_status_enter);
                                rootView.findViewById(R.id.b_buy_green).setBackgroundResource(R.drawable.open_button_background);

                                // For a free package, base_price first receives the empty field
                                // text and then the free label at the setText below. A paid
                                // package ends with its own price there.
                                String price = dictionary.getPrice();

                                if(price.equals("0,00")){
                                    price = App.getContext().getString(R.string.title_dictionary_free);
                                    // remove promo code line
                                    rootView.findViewById(R.id.promo_edit_text).setVisibility(View.GONE);
                                    rootView.findViewById(R.id.status_promo_button).setVisibility(View.GONE);
                                    rootView.findViewById(R.id.buy_cheaper).setVisibility(View.GONE);
                                    ((TextView)rootView.findViewById(R.id.base_price)).setText(s);
                                    ((TextView)rootView.findViewById(R.id.base_price)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
                                    ((TextView)rootView.findViewById(R.id.b_buy_green)).setText(price);
                                }else{
                                    ((Button)rootView.findViewById(R.id.b_buy_green)).setText(getString(R.string.btn_buy_dictionary) + " " + dictionary.getPrice());
                                }
                                ((TextView)rootView.findViewById(R.id.base_price)).setText(price);
                                // Clearing this means a later promo purchase does not send stale
                                // text.
                                promoText = "";
                                // This replacement listener checks only canClickBuy, then makes
                                // the same choice between authorization, a free purchase and a
                                // Google Play purchase.
                                rootView.findViewById(R.id.b_buy_green).setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if(DictionaryInfoFragment.canClickBuy) {
                                            if (AppSettings.needsAuthorization()) {
                                                View view = getActivity().getCurrentFocus();
                                                if (view != null) {
                                                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                                }
                                                ((StoreActivity) getActivity()).startAuthorization();
                                            } else {
                                                DictionaryInfoFragment.canClickBuy = false;
                                                if (dictionary.getPrice().equals("0,00")) {
                                                    StoreInternetManager.obtainInstance((StoreActivity) getActivity()).buyFreeDictionary(dictionary.getId());
                                                } else {
                                                    StoreInternetManager.obtainInstance((StoreActivity) getActivity()).buyDictionaryOnGoogle(dictionary);
                                                }
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    });
                    break;

            }
        }
        infoShown = true;
        return rootView;
    }

    /**
     * Does nothing if the fragment is detached. On yes it clears infoShown, deletes the local
     * group and its tasks under the id@login key, and then downloads the package again with the
     * flag set to true.
     */
    private void showUpdateDialog(final Package dictionary) {
        if(getActivity() != null){
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setCancelable(true);
            dialog.setMessage(getActivity().getString(R.string.msg_dialog_update_dictionary));
            dialog.setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    infoShown = false;
                    DictionaryStore.getInstance().deleteDictionaryWithTasks(dictionary.getId().toLowerCase() + "@" + AppSettings.getCredentials().getLogin().toLowerCase());
                    StoreInternetManager.getInstance().downloadDictionary(dictionary, true);
                    dialogInterface.cancel();
                }
            });
            dialog.setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.cancel();
                }
            });
            dialog.show();
        }
    }


    /**
     * A non-null decodedId means the code was accepted: the code is stored, the base price is
     * struck through, the field turns green, and the buy button gets a listener that depends on
     * the returned price. A null decodedId means the code was rejected: the inactive icon is shown
     * and the text turns pink. In both cases the field is enabled again, and a fragment that is no
     * longer added ignores the call.
     */
    @Override
    public void onPromoPrice(String decodedId, String price, String dictionaryId) {
        if(!isAdded()){
            return;
        }
        if(decodedId != null){
            promoCode = decodedId;
            if (rootView != null) {
                ((TextView)rootView.findViewById(R.id.base_price)).setPaintFlags(((TextView)rootView.findViewById(R.id.base_price)).getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                ((EditText)rootView.findViewById(R.id.promo_edit_text)).setTextColor(getResources().getColor(R.color.green_promo));
                ((ImageView)rootView.findViewById(R.id.status_promo_button)).setImageResource(R.drawable.icon_status_active);
                rootView.findViewById(R.id.b_buy_green).setBackgroundResource(R.drawable.buy_green_button_background);
                rootView.findViewById(R.id.b_buy_green).setVisibility(View.VISIBLE);
                // A promo price of "0,00" makes the tap claim the package free with the current
                // promo text. This path does not use the click latch.
                if(price.equals("0,00")){
                    rootView.findViewById(R.id.b_buy_green).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            StoreInternetManager.obtainInstance((StoreActivity) getActivity()).buyFreeDictionaryWithPromo(dictionaryId, promoText);
                        }
                    });
                }else{
                    // For a paid promo, the displayed price becomes the Google Play price looked
                    // up by decodedId, and it is used in the button label below.
                    price = StoreInternetManager.obtainInstance((StoreActivity) getActivity()).getGooglePlayPrice(decodedId);
                    rootView.findViewById(R.id.b_buy_green).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(DictionaryInfoFragment.canClickBuy) {
                                if (AppSettings.needsAuthorization()) {
                                    ((StoreActivity)getActivity()).startAuthorization();
                                }else{
                                    DictionaryInfoFragment.canClickBuy = false;
                                    if(dictionary.getPrice().equals("0,00")){
                                        StoreInternetManager.obtainInstance((StoreActivity) getActivity()).buyFreeDictionary(dictionary.getId());
                                    }else{
                                        // The purchase carries the decoded id, the package id and
                                        // the current promo text.
                                        StoreInternetManager.obtainInstance((StoreActivity) getActivity()).buyDictionaryOnGoogleWithPayload(decodedId, dictionaryId, getPromoText());
                                    }
                                }
                            }
                        }
                    });
                }
                // This tests the package's own price, not the promo price, so a free package keeps
                // its free label and hidden promo row.
                if(dictionary.getPrice().equals("0,00")){
                    price = App.getContext().getString(R.string.title_dictionary_free);
                    ((TextView)rootView.findViewById(R.id.b_buy_green)).setText(price);

                    rootView.findViewById(R.id.promo_edit_text).setVisibility(View.GONE);
                    rootView.findViewById(R.id.status_promo_button).setVisibility(View.GONE);
                    rootView.findViewById(R.id.buy_cheaper).setVisibility(View.GONE);
                    ((TextView)rootView.findViewById(R.id.base_price)).setText(price);
                    ((TextView)rootView.findViewById(R.id.base_price)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13.0f);
                }else{
                    ((Button)rootView.findViewById(R.id.b_buy_green)).setText(getString(R.string.btn_buy_dictionary) + " " + price);
                }
                // The activate button goes away once a code is accepted; the buy button replaces
                // it.
                rootView.findViewById(R.id.b_activate).setVisibility(View.GONE);
            }

        } else{
            ((ImageView)rootView.findViewById(R.id.status_promo_button)).setImageResource(R.drawable.icon_status_inactive);
            ((EditText)rootView.findViewById(R.id.promo_edit_text)).setTextColor(getResources().getColor(R.color.pink_promo));
        }
        rootView.findViewById(R.id.promo_edit_text).setEnabled(true);
    }

    @Override
    public void onDestroy() {
        // Runs only while StoreActivity.cachedFlag is set. It refetches store data unless
        // keepStoreAlive consumes this one call, and it clears the flag in both cases.
        if(StoreActivity.cachedFlag){
            if(StoreInternetManager.getInstance() != null) {
                if(!keepStoreAlive){
                    StoreInternetManager.getInstance().fetchStoreData();
                }else{
                    keepStoreAlive = false;
                }
            }
            StoreActivity.cachedFlag = false;
        }
        super.onDestroy();
    }
    @Override
    public void onResume() {
        // Reopens the buy latch each time the screen resumes, for example after returning from a
        // purchase flow.
        canClickBuy = true;
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clears the downloading mark on the store's copy of this package whenever the screen
        // stops, if the store still lists it (a logout empties the list).
        Package listedDictionary = StoreInternetManager.getInstance().findDictionaryById(dictionary.getId());
        if (listedDictionary != null) listedDictionary.setDownloading(false);
    }
}
