/*
 * Binds store dictionary packages to list rows. getView reuses or inflates a row and caches its
 * child views in a ViewHolder. It then hides every state-dependent control and re-shows only the
 * ones the package's state calls for: the audio download toggle, price and details for "buy"
 * packages, a download row when there is no local copy, an open button when there is one, and an
 * update button when isAudioPlaying is set. The local copy is found in DictionaryStore under the
 * key "<id lowercased>@<login lowercased>". Row clicks set a DictionaryInfoFragment action state
 * and open the details on the hosting activity, which must therefore be a StoreActivity. The
 * Package's enabled flag and the toggle's icon are kept in step by the toggle, the dialog and
 * getView.
 */
package com.obreno.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obreno.activity.R;
import com.obreno.database.DictionaryStore;
import com.obreno.dictionary.Package;
import com.obreno.dictionary.WordItem;
import com.obreno.ui.activity.GroupsActivity;
import com.obreno.ui.activity.StoreActivity;
import com.obreno.ui.dictionary.DictionaryInfoFragment;
import com.obreno.utils.AppSettings;
import com.obreno.utils.App;
import com.obreno.utils.IabState;
import com.obreno.utils.ToastHelper;
import com.obreno.web.StoreInternetManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class DictionaryAdapter extends ArrayAdapter<Package> {
    private final Activity activity;
    /**
     * The same list object is handed to ArrayAdapter, so getView reads the adapter's own data by
     * position.
     */
    private final ArrayList<Package> items;
    private View placeholderView = null;
    /**
     * The store screen that last showed the missing-billing message, so each screen shows it once,
     * not once per row or per list.
     */
    private static WeakReference<Activity> billingMessageScreen = null;

    public DictionaryAdapter(Activity activity, ArrayList<Package> items) {
        super(activity, R.layout.dictionary_row, items);
        this.activity = activity;
        this.items = items;
    }

  /**
   * Not cancelable, so the user must pick Yes or No. Yes disables the package and starts the audio
   * download. With no reviews it downloads everything and reports to the progress circle;
   * otherwise it fetches only the audio DictionaryStore still lists for those reviews and reports
   * to the download button. No undoes the click handler's early switch to the stop state. view is
   * cast to ImageView, so the caller must pass the toggle icon.
   */
  private void showDownloadDialog(final Package currentPackage,final View view,final ViewHolder holder) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setCancelable(false);
        alertDialog.setTitle(R.string.title_dialog_download_audio);
        // The audio size string is shown as is, followed by " Mb".
        alertDialog.setMessage(getContext().getString(R.string.msg_dialog_download_audio) + " " + currentPackage.getAudioSize() + " Mb");
        alertDialog.setPositiveButton(getContext().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(App.getContext(), App.getContext().getString(R.string.msg_audio_downloading_begin), Toast.LENGTH_SHORT).show();
                        currentPackage.setEnabled(false);
                        if (currentPackage.getReviews() == null) {
                            StoreInternetManager.getInstance().downloadAudio(currentPackage,holder.downloadProgressCircle);
                        } else {
                            StoreInternetManager.getInstance().onAudioListLoaded(DictionaryStore.getInstance().getAudioToDownload(currentPackage.getReviews()), currentPackage,holder.downloadButton);
                        }
                        dialog.cancel();
                    }
                });
        alertDialog.setNegativeButton(getContext().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ImageView) view).setImageResource(R.drawable.icon_resume_download);
                        currentPackage.setEnabled(true);
                        dialog.cancel();
                    }
                });
        alertDialog.show();

    }

    /**
     * Yes deletes the local copy with its tasks, keyed "<id lowercased>@<login lowercased>", then downloads
     * it again, with the progress bar shown in place of update and open.
     */
    private void showUpdateDialog(final Package currentPackage, final ViewHolder holder) {
        // Unlike the download dialog this one can be dismissed, which has the same effect as No.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        alertDialog.setCancelable(true);
        alertDialog.setMessage(getContext().getString(
                R.string.msg_dialog_update_dictionary));
        alertDialog.setPositiveButton(getContext().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DictionaryStore.getInstance().deleteDictionaryWithTasks(
                                currentPackage.getId().toLowerCase() +
                                        "@" +
                                        AppSettings.getCredentials()
                                                .getLogin().toLowerCase());
                        // Swaps the row to the busy look at once, without waiting for getView to
                        // run again.
                        holder.progressBar
                                .setVisibility(View.VISIBLE);
                        holder.updateButton.setVisibility(View.GONE);
                        holder.openButton.setVisibility(View.GONE);
                        StoreInternetManager.getInstance()
                                .downloadDictionary(currentPackage, true);
                        dialog.cancel();
                    }
                });
        alertDialog.setNegativeButton(getContext().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialog.show();
    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        final ViewHolder holder;
        View rowView = convertView;

        // A new row is inflated only when there is no view to recycle; the holder lookups are then
        // done once per row.
        if (rowView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.dictionary_row, null, true);
            holder = new ViewHolder();
            holder.title = (TextView) rowView.findViewById(R.id.name);
            holder.price = (TextView) rowView.findViewById(R.id.price);
            holder.language = (TextView) rowView.findViewById(R.id.lang);
            holder.currency = (TextView) rowView.findViewById(R.id.currency);
            holder.detailsLink = (TextView) rowView.findViewById(R.id.detailsPseudoLink);
            holder.openButton = (RelativeLayout) rowView.findViewById(R.id.b_open);
            holder.downloadRow = (RelativeLayout) rowView.findViewById(R.id.b_download);
            holder.priceContainer = (LinearLayout) rowView.findViewById(R.id.price_currency_container);
            holder.detailsContainer = (LinearLayout) rowView.findViewById(R.id.details_label_container);
            holder.progressBar =
                    (ProgressBar) rowView
                            .findViewById(R.id.progressBar2);
            holder.updateButton =
                    (RelativeLayout) rowView
                            .findViewById(R.id.b_update);

            holder.description = (TextView) rowView.findViewById(R.id.description);
            holder.wordsCount = (TextView) rowView.findViewById(R.id.words_count);
            holder.audioSize = (TextView) rowView.findViewById(R.id.audio_size);
            holder.downloadButton = (RelativeLayout) rowView.findViewById(R.id.download_button);
            holder.stopStartIcon = (ImageView) rowView.findViewById(R.id.stop_start_download);
            holder.noteIcon = (ImageView) rowView.findViewById(R.id.note);
            holder.downloadProgressCircle = (CircleProgressDownloadingAudio) rowView.findViewById(R.id.progressCircle);

            // Recycled rows get their holder back from the tag instead of searching the view tree
            // again.
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }
        if ((position % 2) == 1) {
        }
        // OR-ing in the underline flag keeps the text view's existing paint flags.
        holder.detailsLink.setPaintFlags(holder.detailsLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        holder.detailsLink.setText(Html.fromHtml(activity.getResources().getString(R.string.details)));
        // Rebinding each time points the package at whichever row currently shows it, since rows
        // are recycled between packages.
        items.get(position).setProgressView(holder.downloadButton);
        // Defaults before the audio checks: toggle hidden, note icon and size shown.
        holder.downloadButton.setVisibility(View.GONE);
        holder.noteIcon.setVisibility(View.VISIBLE);
        holder.audioSize.setVisibility(View.VISIBLE);
        // A null, empty or "0" audio size means the package has no audio, so the toggle, note icon
        // and size are all hidden.
        if((items.get(position).getAudioSize()==null)||(items.get(position).getAudioSize().length()==0)||(items.get(position).getAudioSize().equals("0"))) {
            holder.downloadButton.setVisibility(View.GONE);
            holder.noteIcon.setVisibility(View.GONE);
            holder.audioSize.setVisibility(View.GONE);
        }else{
            holder.audioSize.setText(items.get(position).getAudioSize()+"Mb");
            holder.audioSize.setText(items.get(position).getAudioSize()+"Mb");
            // Counts are looked up by the plain package ID. When all audio words are downloaded,
            // including 0 of 0, the toggle stays hidden. Otherwise it is shown unless a download
            // is running, and the circle receives the counts; for example, 120 of 300 shows the
            // toggle with the circle at 120/300.
            int downloadedCount=DictionaryStore.getInstance().getDownloadedAudioWordsCount(items.get(position).getId());
            int totalCount=DictionaryStore.getInstance().getTotalAudioWordsCount(items.get(position).getId());
            if (items.get(position).getAudioSize().equals("0")) {
                holder.downloadButton.setVisibility(View.GONE);
            } else if (downloadedCount==totalCount) {
                holder.downloadButton.setVisibility(View.GONE);
            }else{
                if(!items.get(position).isDownloading()){
                holder.downloadButton.setVisibility(View.VISIBLE);
                }
                holder.downloadProgressCircle.setTotalWordsCount(totalCount);
                holder.downloadProgressCircle.setCurrentDownloadedWordsCount(downloadedCount);
                holder.downloadProgressCircle.attachTo(items.get(position));
            }
        }
        // Packages still to be bought never show the audio toggle, whatever the checks above
        // decided.
        if(items.get(position).getAction().equals("buy")){
            holder.downloadButton.setVisibility(View.GONE);
        }
        // Enabled packages show the resume icon (a download can start) and disabled ones show the
        // stop icon. The click handler reads the current mode back from this icon.
        if(items.get(position).isEnabled()) {
            holder.stopStartIcon.setImageResource(R.drawable.icon_resume_download);
        }else{
            holder.stopStartIcon.setImageResource(R.drawable.icon_stop_download);
        }
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is found by comparing the icon's ConstantState with that of a freshly
                // loaded resume drawable; drawables loaded from the same resource share it.
                Drawable.ConstantState resume=null;
                // API 21 and later use the themed overload; older versions use the single-argument
                // one.
                if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP) {
                    resume = getContext()
                            .getResources().getDrawable(R.drawable.icon_resume_download,getContext().getTheme()).getConstantState();
                }else{
                    resume = getContext()
                            .getResources().getDrawable(R.drawable.icon_resume_download).getConstantState();
                }
              if(holder.stopStartIcon.getDrawable().getConstantState()==resume){

                    // By this point the size is known to be non-empty and not "0", and it must
                    // parse as a float. It is compared with the free space that App reports.
                    if(App.getFreeSpaceMb()<Float.valueOf(items.get(position).getAudioSize())){
                      ToastHelper.showRepeatingToast(App.getContext().getString(R.string.msg_not_enough_memory),6L);
                    }else {
                      // The package is marked disabled and the icon switched to stop before any
                      // dialog, so the dialog's No must restore both.
                      items.get(position).setEnabled(false);
                        holder.stopStartIcon.setImageResource(R.drawable.icon_stop_download);
                        // The first download asks for confirmation with the size; later ones
                        // resume straight away with the same two download paths as the dialog.
                        if(DictionaryStore.getInstance().getDownloadedAudioWordsCount(items.get(position).getId())==0) {
                            showDownloadDialog(items.get(position),holder.stopStartIcon,holder);
                        }else{
                            Toast.makeText(App.getContext(), App.getContext().getString(R.string.msg_audio_downloading_begin), Toast.LENGTH_SHORT).show();
                            items.get(position).setEnabled(false);
                            if (items.get(position).getReviews() == null) {
                                StoreInternetManager.getInstance().downloadAudio(items.get(position), holder.downloadProgressCircle);
                            } else {
                                StoreInternetManager.getInstance().onAudioListLoaded(DictionaryStore.getInstance().getAudioToDownload(items.get(position).getReviews()), items.get(position), holder.downloadButton);
                            }
                        }
                    }

                }else{
                  // Stop path: the package becomes enabled again and the icon returns to resume.
                  Toast.makeText(App.getContext(), App.getContext().getString(R.string.msg_audio_downloading_stopped), Toast.LENGTH_SHORT).show();
                  items.get(position).setEnabled(true);
                  holder.stopStartIcon.setImageResource(R.drawable.icon_resume_download);
                }

            }
        });
        // Recycled rows keep the previous package's visibility, so every state-dependent control
        // is hidden here and only the branches below show them again.
        holder.progressBar.setVisibility(View.GONE);
        holder.openButton.setVisibility(View.GONE);
        holder.downloadRow.setVisibility(View.GONE);
        holder.priceContainer.setVisibility(View.GONE);
        holder.detailsContainer.setVisibility(View.GONE);
        holder.updateButton.setVisibility(View.GONE);
        String name = items.get(position).getName();

        holder.title.setText(name);
        holder.language.setText(items.get(position).getFirstLanguage()+" > "+items.get(position).getSecondLanguage());
        holder.description.setText(items.get(position).getShortDescription());
        holder.wordsCount.setText(items.get(position).getWordCount());
        // Null means this login has no local copy of the dictionary. The value is captured once
        // here; the open button looks the group up again at click time.
        final WordItem localGroup = DictionaryStore.getInstance()
                .getGroup(items.get(position).getId().toLowerCase() + "@" + AppSettings.getCredentials().getLogin().toLowerCase());
        // Shown only while billing isn't initialised, and once per activity instance. The weak
        // reference is compared by identity, so it doesn't keep the activity alive. A recreated
        // activity is a new instance and will show the message again if billing is still not
        // ready.
        if(!IabState.isIabInitialized() && (billingMessageScreen == null || billingMessageScreen.get() != activity)){
          billingMessageScreen = new WeakReference<Activity>(activity);
          AlertDialog.Builder builder=new AlertDialog.Builder(getContext());
          builder.setMessage(R.string.msg_for_making_purchases_you_need_to_create_a_google_account);
          builder.setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // OK recreates the screen and opens the app's store listing by package name. If no
              // activity handles the first view intent, it retries with a web view intent.
              final String appPackageName = App.getContext().getPackageName();
              ((Activity)getContext()).recreate();
              try {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
              } catch (ActivityNotFoundException anfe) {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
              }
                  }
          });
          // Cancel only dismisses the dialog.
          builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
          });
          builder.show();
        }
        // While downloading, only the progress bar is shown and the row's click listener from an
        // earlier bind (of a recycled row) is cleared.
        if (items.get(position).isDownloading()) {
            holder.progressBar.setVisibility(View.VISIBLE);
            rowView.setOnClickListener(null);
        } else {
            // Packages flagged by isAudioPlaying get the update button and action state 3.
            if (items.get(position).isAudioPlaying()) {
                holder.updateButton.setVisibility(View.VISIBLE);
                holder.updateButton
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showUpdateDialog(items.get(position), holder);
                            }
                        });
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DictionaryInfoFragment.setActionState(3);
                        ((StoreActivity) getContext()).showDictionaryDetails(items.get(position));
                    }
                });
            }
            // Packages still to be bought show price and details, with action state 4. A null
            // price shows as empty, and "0,00" is replaced by the free label at 10dip instead of
            // 15dip. Because this listener is set after the update branch, a "buy" package that is
            // also audio-playing ends up with state 4.
            if (items.get(position).getAction().equals("buy")) {
                String price=items.get(position).getPrice() != null ?items.get(position).getPrice() : "";
                if(price.equals("0,00")){
                    price=App.getContext().getString(R.string.title_dictionary_free);
                    holder.price.setTextSize(TypedValue.COMPLEX_UNIT_DIP,10);
                }else{
                    holder.price.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
                }
                holder.price.setText(price);
                holder.priceContainer.setVisibility(View.VISIBLE);
                holder.detailsContainer.setVisibility(View.VISIBLE);
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DictionaryInfoFragment.setActionState(4);
                        ((StoreActivity) getContext()).showDictionaryDetails(items.get(position));
                    }
                });

            }
            // Not stored locally and not for sale: the download row is shown, and the audio toggle
            // hidden. Tapping the row hides it and asks StoreInternetManager to open the
            // dictionary by ID; a row click gives action state 2.
            if (localGroup == null && !items.get(position).getAction().equals("buy")) {
                holder.downloadRow.setVisibility(View.VISIBLE);
                holder.downloadButton.setVisibility(View.GONE);
                holder.downloadRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        holder.downloadRow.setVisibility(View.GONE);
                        StoreInternetManager.getInstance().openDictionary(items.get(position).getId(), true, holder.downloadRow,true);
                    }
                });
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DictionaryInfoFragment.setActionState(2);
                        ((StoreActivity) getContext()).showDictionaryDetails(items.get(position));
                    }
                });
            }
            // Stored locally and not audio-playing: the open button and action state 1. Checked
            // case by case, every non-downloading row ends with one of states 1 to 4 as its click
            // listener.
            if (localGroup != null && !items.get(position).isAudioPlaying()) {
                holder.openButton.setVisibility(View.VISIBLE);
                holder.openButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // GroupsActivity receives the group through static setters before it
                        // starts, with a refresh requested for when it resumes.
                        GroupsActivity.setPendingGroup(DictionaryStore.getInstance()
                                .getGroup(items.get(position).getId().toLowerCase() +
                                        "@" +
                                        AppSettings.getCredentials().getLogin().toLowerCase()));
                        Intent groupsIntent = new Intent(getContext(), GroupsActivity.class);
                        GroupsActivity.setRefreshOnResume(true);
                        getContext().startActivity(groupsIntent);
                    }
                });
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DictionaryInfoFragment.setActionState(1);
                        ((StoreActivity) getContext()).showDictionaryDetails(items.get(position));
                    }
                });
            }
        }


        return rowView;
    }

    /**
     * Filled once per inflated row and stored in its tag; every field is assigned in getView's
     * inflate branch.
     */
    static class ViewHolder {
        public TextView title;
        public TextView language;
        public TextView price;
        public TextView currency;
        public TextView detailsLink;
        public RelativeLayout openButton;
        public RelativeLayout downloadRow;
        public ProgressBar progressBar;
        public RelativeLayout updateButton;
        public LinearLayout priceContainer;
        public LinearLayout detailsContainer;
        public TextView description;
        public TextView wordsCount;
        public TextView audioSize;
        public RelativeLayout downloadButton;
        public ImageView stopStartIcon;
        public ImageView noteIcon;
        public CircleProgressDownloadingAudio downloadProgressCircle;
    }
}
