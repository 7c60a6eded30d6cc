package com.obreno.ui.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.obreno.activity.R;
import com.obreno.database.DictionaryStore;
import com.obreno.dictionary.LanguageItem;
import com.obreno.dictionary.WordItem;
import com.obreno.ui.widget.CardLayout;
import com.obreno.ui.widget.SwipeGestureDetector;
import com.obreno.ui.widget.TextListSource;
import com.obreno.utils.AppSettings;
import com.obreno.utils.AudioPlayer;
import com.obreno.utils.CryptoUtils;
import com.obreno.utils.DisplayUtils;
import com.obreno.utils.FileUtils;
import com.obreno.utils.PairedSlots;
import com.obreno.web.HttpRequester;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

/**
 * This class represents the cards of the dictionary.
 */
public class CardActivity extends DrawerActivity implements TextListSource {
    public static final String TAG = CardActivity.class.getSimpleName();
    /**
     * The id of the group of words to display.
     */
    protected String groupId;
    /**
     * The name of the group of words to display.
     */
    protected String groupName;
    /**
     * The preference for which side is shown first.
     */
    protected static int firstSide = 1;
    /**
     * The default shared preferences.
     */
    private SharedPreferences prefs;
    /**
     * The queue containing the words of the current group.
     */
    private static PairedSlots<LanguageItem> wordQueue;
    /**
     * The view for the card.
     */
    private static CardLayout cardLayout;
    /**
     * The view holding the buttons at the bottom of the screen.
     */
    private View bottomButtons;
    /**
     * The buttons at the bottom of the screen.
     */
    private ImageView editButton, addButton, deleteButton, difficultButton,
            flipButton;
    /**
     * The button that marks the current word as learned.
     */
    private static View learnedImageView;
    /**
     * The audio button view.
     */
    private static View audioButton = null;
    /**
     * The word id when this activity is launched at a certain word.
     */
    private static String pendingWordId;
    /**
     * Indicates which side is currently shown.
     */
    private static int currentSide = 1;
    /**
     * Indicates if the group has audio.
     */
    private static boolean hasAudio = false;
    /**
     * When the activity is paused the current side is updated here.
     */
    private static int savedSide = 0;
    /**
     * When true the audio button must be restored when this activity is
     * created again.
     */
    private static boolean restoreAudioButton = false;
    /**
     * Boolean that shows theres an audio file for all the words in a group.
     */
    private static boolean audioReady = false;
    /**
     * Reference to this Activity.ie the CardActivity
     */
    private static Activity activity;
    /**
     * Boolean that indicates the bottom bar and the actionbar are hidden.
     */
    private Boolean cardHidden = false;
    /**
     * Handler for the auto hide of the actionbar.
     */
    private Handler handler;
    /**
     * Boolean that indicates if actionbar is to be auto hidden
     */
    private boolean hideActionBar;

    /**
     * When true, the next onResume skips its setup. onCreate clears it and onResume sets it again.
     */
    private boolean skipResumeSetup = true;

    /**
     * Shows the bottom bar buttons and the actionbar
     */
    private void showBottomBar() {
        getActionBar().show();
        cardHidden = false;
        AnimatorSet set = new AnimatorSet();
        // This slides the bar from just below the card's bottom edge up into view. For example, a
        // card height of 1000 and a bar height of 120 animate y from 1000 to 880 over 200 ms.
        set.playTogether(ObjectAnimator.ofFloat(bottomButtons, "y",
                cardLayout.getHeight(), cardLayout.getHeight()
                        - bottomButtons.getHeight()));
        set.setDuration(200).start();
        // The drawer's top padding follows the bar: the action bar height while shown and 0 while
        // hidden.
        drawerList.setPadding(0, getActionBar().getHeight(), 0, 0);
    }

    /**
     * Shows a dialog to confirm word deletion.
     */
    private void confirmDeleteWord() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled, so only yes or no closes it.
        builder.setCancelable(false);
        builder.setMessage(R.string.areyousuredelpair);
        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The queue may have emptied while the dialog was open, so the current
                        // word is checked again before acting. The other confirmation dialogs do
                        // the same.
                        if (wordQueue.getCurrent() != null) {
                            deleteWord(wordQueue.getCurrent().id);
                        }
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Shows a dialog to confirm marking word as difficult.
     */
    private void confirmMarkDifficult() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(R.string.areyousure_mark_as_difficult);
        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (wordQueue.getCurrent() != null) {
                            markDifficult(wordQueue.getCurrent().id);
                        }
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Shows a dialog to confirm marking word as non-difficult.
     */
    private void confirmUnmarkDifficult() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(R.string.areyousure_mark_as_nondifficult);
        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (wordQueue.getCurrent() != null) {
                            unmarkDifficult(wordQueue.getCurrent().id);
                        }
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    /**
     * Shows a dialog with options to return to the group selection activity
     * or to reset the learned words if all the words have been viewed.
     */
    private void showAllLearnedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.alllearned));
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.backtogroups),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // The activity is finished before the groups screen starts, so this card
                        // screen is not returned to.
                        finish();
                        startActivity(new Intent(CardActivity.this,
                                GroupsActivity.class));
                    }
                });
        builder.setNegativeButton(getString(R.string.resetlearned),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        resetLearnedWords();
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    /**
     * Unmarks learned words and resets the card activity.
     */
    private void resetLearnedWords() {
        DictionaryStore.getInstance().resetProgress(groupId);
        loadNextWord();
        // The round starts on the first side, as a new card does.
        if (currentSide != firstSide) cardLayout.onSwipeLeft();
        showCardSides(currentSidesText());
    }

    /**
     * Checks the state of the word queue, see {@link #advanceOrFinish(boolean)}.
     *
     * @return true if the card can be refreshed.
     */
    private boolean refreshWords() {
        return advanceOrFinish(false);
    }

    /**
     * Returns the text that is displayed on the card.
     *
     * @return an array of two elements representing the text on both sides
     * of the card.
     */
    private String[] currentSidesText() {
        // The result stays null when the queue is empty, and callers pass it straight to the card.
        String[] texts = null;
        if (!wordQueue.isEmpty()) {
            LanguageItem currentWordPair = wordQueue.getCurrent();
            String secondSide = currentWordPair.secondWord;
            if (!prefs.getBoolean("Hide_transcription", false)
                    && !DisplayUtils
                    .isEmpty(currentWordPair.extra)) {
                // Unless Hide_transcription is set, the transcription goes on a second line, so
                // "a" and "b" give "a\nb".
                secondSide += "\n" + currentWordPair.extra;
            }
            // When firstSide is 1, the second word and its transcription come first; otherwise the
            // first word does.
            texts = (firstSide == 1) ? new String[]{secondSide,
                    currentWordPair.firstWord} : new String[]{
                    currentWordPair.firstWord, secondSide};
        }
        return texts;
    }

    /**
     * Reads which side is first from user preferences.
     *
     * @return the index of the first side
     */
    private int readFirstSidePref() {
        String value = prefs.getString("firstside", "");
        // The stored value is looked up in the firstsidelist array and its index plus one is the
        // side. Entry 0 gives side 1 and entry 1 gives side 2.
        int firstSide = Arrays.asList(
                getResources().getStringArray(R.array.firstsidelist)).indexOf(
                value);
        // A missing or unknown value makes indexOf return -1. That falls back to side 1, which is
        // written back so later reads find a valid entry.
        if (firstSide == -1) {
            firstSide = 1;
            saveFirstSide(firstSide);
        } else {
            firstSide += 1;
        }
        return firstSide;
    }

    /**
     * Launch the activity to view the cards of an existing group.
     *
     * @param currentActivity the class that calls this method.
     * @param senderObj       a simple wrapper object having information about the group
     *                        of words to be loaded.
     */
    public static void launch(Activity currentActivity, WordItem senderObj) {
        Intent intent = new Intent(currentActivity, CardActivity.class);
        // If serialization fails, the activity is not started and the failure is only logged.
        try {
            intent.putExtra("Group", HttpRequester.getMapper()
                    .writeValueAsString(senderObj));
            // Request code 4. onBackPressed answers it with the group id under GroupId.
            currentActivity.startActivityForResult(intent, 4);
        } catch (Exception e) {
            Log.e(TAG, "Не удалось передать группу в CardActivity", e);
        }
    }

    /**
     * Launch the card activity at a specified word.
     *
     * @param currentActivity the current activity instance.
     * @param senderObj       the group object containing the group being opened.
     * @param wordID          the id of the word to be displayed.
     */
    public static void launchAtWord(Activity currentActivity, WordItem senderObj,
                                    String wordID) {
        Intent intent = new Intent(currentActivity, CardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            intent.putExtra("Group", HttpRequester.getMapper()
                    .writeValueAsString(senderObj));
            // In onCreate, WordID becomes pendingWordId and is passed to loadWord.
            intent.putExtra("WordID", wordID);
            currentActivity.startActivityForResult(intent, 4);
        } catch (Exception e) {
            Log.e(TAG, "Не удалось передать группу в CardActivity", e);
        }
    }

    /**
     * Decrypts and plays the audio file of the current word.
     *
     * @param currentView the current view
     */
    private void playAudio(View currentView) {
        // Any audio already playing is stopped before the next file is read.
        AudioPlayer.stopWithDim(audioButton);
        AppSettings.getCredentials();
        byte[] salt = null;
        try {
            // The salt depends only on the encryption key, so every file played here is decrypted
            // with the same 16 bytes.
            salt = MessageDigest.getInstance("SHA-256").digest(CryptoUtils.getEncryptionKey().getBytes());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // SHA-256 yields 32 bytes and only the first 16 are passed to decrypt, so the salt is
        // always 16 bytes whatever the key length.
        byte[] saltCorrectSize = Arrays.copyOfRange(salt, 0, 16);

        byte[] audioBytes = null;
        try {
            if (wordQueue.getCurrent() != null) {
                // Only the first of the word's audio paths is read and played.
                audioBytes = FileUtils.readFileBytes(DictionaryStore
                        .getInstance().getAudioFilePaths(wordQueue.getCurrent().id).get(0));
            }
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        try {
            byte[] decryptedArray = CryptoUtils.decrypt(saltCorrectSize, audioBytes);
            AudioPlayer.playWithDim(decryptedArray, CardActivity.this, currentView);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showTooltip(View anchor, int res) {
        Toast toast = Toast.makeText(CardActivity.this, res,
                Toast.LENGTH_SHORT);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // The x offset is the anchor's horizontal midpoint. An anchor in the lower half of the
        // screen gets the toast above it, moved up by its height plus 30 dp. Any other anchor gets
        // the toast below, moved down by half its height plus 15 dp.
        location[0] += anchor.getWidth() / 2;
        // For example, on a screen 1920 px tall, an anchor at y 1500 counts as lower half.
        if (size.y / 2 < location[1]) {
            location[1] -= anchor.getHeight()
                    + DisplayUtils.dpToPx(CardActivity.this, 30.0F);
        } else {
            location[1] += anchor.getHeight() / 2
                    + DisplayUtils.dpToPx(this, 15.0F);
        }
        toast.setGravity(Gravity.TOP | Gravity.LEFT, location[0], location[1]);
        toast.show();
    }

    /**
     * Loads the word queue of the group.
     */
    private void loadWord(String wordId) {
        wordQueue = DictionaryStore.getInstance().getRandomWords(groupId,
                wordId);
    }

    /**
     * Shows or hides the audio button depending on which side is shown.
     *
     * @param refresh true if the current side must be switched.
     */
    public static void setSideVisible(boolean refresh) {
        AudioPlayer.stopWithDim(audioButton);
        // The audio button is only shown on side 2. Visibility follows the side before any toggle,
        // and only then does refresh flip currentSide.
        if (currentSide == 1) {
            hideAudio();
            if (refresh) {
                currentSide = 2;
            }
        } else {
            showAudio();
            if (refresh) {
                currentSide = 1;
            }
        }
    }

    /**
     * This works like setSideVisible, except that stopping the current audio is optional.
     */
    public static void setSideVisibleWithRefresh(boolean refresh, boolean stopAudio) {
        if (stopAudio) {
            AudioPlayer.stopWithDim(audioButton);
        }
        if (currentSide == 1) {
            hideAudio();
            if (refresh) {
                currentSide = 2;
            }
        } else {
            showAudio();
            if (refresh) {
                currentSide = 1;
            }
        }
    }

    /**
     * Display the words on each side of the card.
     *
     * @param sides an array of two elements representing the text on both
     *              sides of the card.
     */
    public static void showCardSides(String[] sides) {
        cardLayout.setText(sides);
        updateCurrentWordId();
    }

    /**
     * Saves which side is first in the user preferences.
     *
     * @param firstSide the index of the first side.
     */
    private void saveFirstSide(int firstSide) {
        // This is the inverse of readFirstSidePref: side 1 stores entry 0 and side 2 stores entry
        // 1. firstSide must be between 1 and the array length, or the index is out of range.
        String value = getResources().getStringArray(R.array.firstsidelist)[firstSide - 1];
        prefs.edit().putString("firstside", value).apply();
    }

    /**
     * Remove the word pair from the database.
     *
     * @param pairId the id of the word pair.
     */
    private void deleteWord(String pairId) {
        DictionaryStore.getInstance().removeWord(pairId);
        // The word is removed from the store first, then from the queue. If the queue is now
        // empty, refreshWords shows a dialog and currentSidesText returns null.
        wordQueue.removeCurrent();
        refreshWords();
        showCardSides(currentSidesText());
    }

    /**
     * Set the mark_difficult flag to true when the user marks this item(word)
     * as difficult.
     *
     * @param pairId the id of the word pair.
     */
    private void markDifficult(String pairId) {
        DictionaryStore.getInstance().markDifficult(pairId);
        // The flag is also set on the queued item, so the long-click and the difficult button skip
        // this word afterwards.
        wordQueue.getCurrent().starred = true;
    }

    /**
     * Set the mark_difficult flag to false when the user unmark this item(word)
     * as difficult.
     *
     * @param pairId the id of the word pair.
     */
    private void unmarkDifficult(String pairId) {
        DictionaryStore.getInstance().unmarkDifficult(pairId);
        wordQueue.removeCurrent();
        // force is true, so unmarking the last word ends with the no-more-words message rather
        // than the reset dialog.
        advanceOrFinish(true);
        showCardSides(currentSidesText());
    }

    /**
     * Checks if queue is empty and prompts the result dialogs.
     *
     * @param force true to skip the all learned dialog and show the message
     *              that there are no more words.
     * @return true if the card can be refreshed.
     */
    private boolean advanceOrFinish(boolean force) {
        boolean res = true;
        // An empty queue returns false. If the group still has words and force is false, all of
        // them are learned and the reset dialog is offered. Otherwise the group has no words left
        // and the activity finishes after the message.
        if (wordQueue.isEmpty()) {
            res = false;
            if (DictionaryStore.getInstance().getWordsCountForGroup(groupId) > 0 && !force) {
                showAllLearnedDialog();
            } else {
                showResourceMessage(R.string.msg_no_more_words_group,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CardActivity.this.finish();
                            }
                        });
            }
        } else if (wordQueue.isPaired()) {
            showGroupComplete();
        }
        return res;
    }

    /**
     * Shows the audio button and plays the audio if auto audio is enabled.
     */
    public static void showAudio() {
        if (audioButton != null) {
            if (hasAudio) {
                audioButton.setVisibility(View.VISIBLE);
                if (activity != null && audioReady) {
                    SharedPreferences preferences = PreferenceManager
                            .getDefaultSharedPreferences(activity
                                    .getBaseContext());
                    // Auto_audio defaults to on, so showing side 2 plays the audio unless it is
                    // turned off. audioReady and a live activity are also required.
                    if (preferences.getBoolean("Auto_audio", true)) {
                        ((CardActivity) activity).playAudio(audioButton);
                    }
                }
            }
        }
        if (learnedImageView != null) {
            learnedImageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the audio button and the learned button.
     */
    public static void hideAudio() {
        if (audioButton != null) {
            audioButton.setVisibility(View.INVISIBLE);
        }
        if (learnedImageView != null) {
            learnedImageView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sets the current card side to the first side.
     */
    public static void resetSide() {
        AudioPlayer.stopWithDim(audioButton);
        if (firstSide == 1) {
            hideAudio();
            currentSide = 1;
        } else {
            showAudio();
            currentSide = 2;
        }
    }

    /**
     * Indicates that the card was swiped and therefore flipped.
     */
    public static void toggleSide() {
        // Only the stored side changes here; the caller decides button visibility.
        if (currentSide == 1) {
            currentSide = 2;
        } else {
            currentSide = 1;
        }
    }

    /**
     * Indicates that the sides of the card are back to the first configuration.
     */
    public static void syncSide() {
        currentSide = firstSide;
    }

    /**
     * Remembers the id of the current word.
     */
    public static void updateCurrentWordId() {
        // pendingWordId is static, so a recreated activity loads its queue at the word last shown.
        if (!wordQueue.isEmpty() && wordQueue.getCurrent() != null) {
            pendingWordId = wordQueue.getCurrent().id;
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void requestActionBarFeature() {
        // Overlay mode lets the action bar float over the card instead of shrinking it, so hiding
        // the bar does not resize the layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        }
    }

    /**
     * Displays a toast indicating that all words have been shown for the group.
     */
    private void showGroupComplete() {
        Toast toast = Toast.makeText(getApplicationContext(),
                getString(R.string.groupcomplete), Toast.LENGTH_SHORT);
        // The toast sits a sixth of the screen height from the top, for example 320 px on a 1920
        // px screen.
        toast.setGravity(Gravity.TOP | Gravity.NO_GRAVITY, 0, getScreenSize().y / 6);
        toast.show();
        // Once a round is complete, the group's queue is loaded again.
        loadNextWord();
    }

    /**
     * Load next pair of words in the group's queue.
     */
    private void loadNextWord() {
        loadWord(null);
    }

    private void scheduleAutoHide() {
        // Any pending hide is dropped first, so the 4000 ms delay always counts from the latest
        // call.
        cancelAutoHide();
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideBottomBar();
            }
        }, 4000);
    }

    private void cancelAutoHide() {
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void hideBottomBar() {
        getActionBar().hide();
        cardHidden = true;
        AnimatorSet set = new AnimatorSet();
        // This is the reverse of showBottomBar: y goes from the card height minus the bar height
        // back to the card height.
        set.playTogether(ObjectAnimator
                .ofFloat(bottomButtons, "y", cardLayout.getHeight()
                                - bottomButtons.getHeight(),
                        cardLayout.getHeight()));
        set.setDuration(200).start();
        drawerList.setPadding(0, 0, 0, 0);
    }

    protected void bindViews() {
        cardLayout = (CardLayout) findViewById(R.id.card);
        bottomButtons = findViewById(R.id.view_bottom_buttons);
        editButton = (ImageView) findViewById(R.id.button_edit);
        addButton = (ImageView) findViewById(R.id.button_add);
        deleteButton = (ImageView) findViewById(R.id.button_delete);
    }

    protected void toggleBars() {

        // A tap on the card toggles the bars. Auto-hide is rescheduled only when the bars come
        // back and Hide_actionbar is on. Hiding the bars by hand cancels any pending hide.
        if (cardHidden) {
            showBottomBar();
            if (hideActionBar) {
                scheduleAutoHide();
            }
        } else {
            hideBottomBar();
            cancelAutoHide();
        }
    }

    protected void markCurrentLearned() {
        if (wordQueue.isEmpty()) {
            return;
        }
        if (wordQueue.getCurrent() != null) {
            // The learned mark is stored before the word leaves the queue.
            DictionaryStore.getInstance().markLearned(wordQueue.getCurrent().id);
            wordQueue.removeCurrent();
        }
        if (!wordQueue.isEmpty()) {
            // The exit animation follows the last swipe direction. No animation runs when the
            // removed word was the last one.
            if (SwipeGestureDetector.getLastDirection() == SwipeGestureDetector.SwipeDirection.UP) {
                cardLayout.onSwipeUp();
            } else {
                cardLayout.animateCardChange(true);
            }
        }
        refreshWords();
    }

    protected void flipCard() {
        if (firstSide == 1) {
            firstSide = 2;
        } else {
            firstSide = 1;
        }

        saveFirstSide(firstSide);
        // currentSide is toggled to follow the swapped order. Audio visibility is then set from
        // the new value without toggling again.
        toggleSide();
        setSideVisible(false);
        // The first side is kept both in preferences and per group in the store.
        DictionaryStore.getInstance().setFirstCardSide(groupId, firstSide);
        showCardSides(currentSidesText());
    }

    /**
     * This method provide content for TextListSource.
     *
     * @return String list of contents for card
     */
    @Override
    public String[] getNextWordPair() {
        // A downloaded item is removed from the queue when the card moves on, and any other item
        // stays while the cursor advances. A null result tells the card there is nothing left to
        // show.
        if (wordQueue.getCurrent().downloaded) {
            wordQueue.removeCurrent();
        } else {
            wordQueue.moveToNext();
        }
        return refreshWords() ? currentSidesText() : null;
    }

    /**
     * This method provide content for TextListSource.
     *
     * @return String list of contents for card
     */
    @Override
    public String[] getPreviousWordPair() {
        if (wordQueue.getCurrent().downloaded) {
            wordQueue.removeCurrent();
        } else {
            // This mirrors getNextWordPair but moves the cursor backward.
            wordQueue.moveToPrevious();
        }
        return refreshWords() ? currentSidesText() : null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    // Request code 1 returns the ids of added words under WordsIDs, and each one
                    // is appended to the current queue.
                    List<String> wordsIDs = data.getStringArrayListExtra("WordsIDs");
                    if (wordsIDs != null && !wordsIDs.isEmpty()) {
                        for (String wordId : wordsIDs) {
                            wordQueue.add(DictionaryStore.getInstance().getWord(wordId));
                        }
                    }
                }
                break;
            case 2:
                if (resultCode == RESULT_OK) {
                    String wordString = data.getExtras().getString("Word");
                    if (DisplayUtils.isEmpty(wordString)) {
                        Log.e(TAG, "Word doesn't exist!");
                        return;
                    }
                    try {
                        LanguageItem rItem = HttpRequester.getMapper().readValue(
                                wordString, LanguageItem.class);
                        // Request code 2 returns the edited word as JSON. It replaces its queue
                        // entry and the card is redrawn.
                        wordQueue.update(rItem);
                        showCardSides(currentSidesText());
                        // the word is no longer in this group and the group has no words left
                        if (!groupId.equals(rItem.rObjId) && DictionaryStore.getInstance().
                                getWordsCountForGroup(groupId) == 0) {
                            showResourceMessage(R.string.msg_no_more_words_group,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            CardActivity.this.finish();
                                        }
                                    }
                            );
                        }
                    } catch (Exception e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                    }
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // savedSide is reset so the next onCreate starts from the preferred first side, and the
        // group id is returned to the caller.
        savedSide = 0;
        Intent rIntent = new Intent();
        rIntent.putExtra("GroupId", groupId);
        setResult(RESULT_OK, rIntent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate CardActivity");
        // Window features must be requested before super.onCreate and setContentView set up the
        // window, or requestWindowFeature throws.
        requestActionBarFeature();
        super.onCreate(savedInstanceState);
        savedSide = 0;
        activity = this;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_card);
        // This binds the card and bottom button views. It must run before the listeners below
        // touch editButton, addButton or deleteButton.
        bindViews();
        audioButton = findViewById(R.id.audio_button);
        if (getIntent().getExtras() != null) {
            String groupString = getIntent().getExtras().getString("Group");
            if (DisplayUtils.isEmpty(groupString)) {
                Log.e(TAG, "Group doesn't exist!");
                finish();
            } else {
                try {
                    WordItem senderObj = HttpRequester.getMapper().readValue(groupString,
                            WordItem.class);
                    groupId = senderObj.id;
                    groupName = senderObj.word;
                    // This value is provisional, because readFirstSidePref overwrites firstSide
                    // near the end of onCreate.
                    firstSide = senderObj.level;
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    finish();
                }
            }
            String pairId = getIntent().getExtras().getString("WordID");
            if (pairId != null && pairId.length() > 0) {
                pendingWordId = pairId;
            }
        }
        if (DisplayUtils.isEmpty(groupId)) {
            Log.e("CardActivity", "GroupID does not exits!");
            finish();
        }
        getActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(groupName);
        // The height comes from the theme because the action bar is not measured yet during
        // onCreate. The drawer list is padded by it so its top is not under the overlaid bar.
        TypedArray ta = getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize});
        int actionBarHeight = (int) ta.getDimension(0, 0);
        ta.recycle();
        drawerList.setPadding(0, actionBarHeight, 0, 0);
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        cardLayout.setCardWordsCursorListener(this);
        WordItem groupItem = DictionaryStore.getInstance().getGroup(groupId);
        cardLayout.setCardsOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Log.d(TAG, "card long click...");
                // The long-press offers marking only for a present, unstarred word. Returning
                // false leaves the press unconsumed.
                if (wordQueue.getCurrent() == null) {
                    return false;
                }
                if (wordQueue.getCurrent().starred) {
                    return false;
                }
                confirmMarkDifficult();
                return true;
            }
        });
        flipButton = (ImageView) findViewById(R.id.button_flip);
        flipButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                flipCard();
                if (hideActionBar) {
                    scheduleAutoHide();
                }
            }
        });
        difficultButton = (ImageView) findViewById(R.id.button_difficult);
        // A hidden value of "no" allows adding and editing; any other value hides those buttons.
        // In groups whose id starts with DIFF#, delete unmarks the difficult word instead of
        // deleting it.
        if (groupItem.hidden.equals("no")) {
            editButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddEditWordsActivity.startEditWord(CardActivity.this,
                            wordQueue.getCurrent());
                }
            });
            if (groupItem.getId().startsWith("DIFF#")) {
                // difficult words
                addButton.setVisibility(View.GONE);
                deleteButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (wordQueue.getCurrent() == null) {
                            return;
                        }
                        confirmUnmarkDifficult();
                        if (hideActionBar) {
                            scheduleAutoHide();
                        }
                    }
                });
            } else {
                // regular words
                addButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AddEditWordsActivity.startAddWord(CardActivity.this,
                                DictionaryStore.getInstance().getGroup(groupId));
                    }
                });
                deleteButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmDeleteWord();
                    }
                });
            }
            difficultButton.setVisibility(View.GONE);
        } else {
            addButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
            if (groupItem.getId().startsWith("DIFF#")) {
                difficultButton.setVisibility(View.GONE);
                deleteButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (wordQueue.getCurrent() == null) {
                            return;
                        }
                        confirmUnmarkDifficult();
                        if (hideActionBar) {
                            scheduleAutoHide();
                        }
                    }
                });
            } else {
                difficultButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (wordQueue.getCurrent() == null) {
                            return;
                        }
                        if (wordQueue.getCurrent().starred) {
                            return;
                        }
                        confirmMarkDifficult();
                    }
                });
                deleteButton.setVisibility(View.GONE);
            }
        }
        // A translation that is null, empty or "0" means the group has no audio.
        if (groupItem.translation == null
                || groupItem.translation.equals("0")
                || groupItem.translation.length() == 0) {
            hasAudio = false;
        } else {
            hasAudio = true;
        }
        cardLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBars();
            }
        });
        if (pendingWordId == null) {
            loadNextWord();
        } else {
            loadWord(pendingWordId);
        }
        editButton.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showTooltip(v, R.string.btn_edit_word);
                return true;
            }
        });
        addButton.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                showTooltip(v, R.string.btn_add_words);
                return true;
            }
        });
        deleteButton.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                showTooltip(v, R.string.btn_delete_word);
                return true;
            }
        });
        flipButton.setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                showTooltip(v, R.string.btn_flip_card);
                return true;
            }
        });
        learnedImageView = findViewById(R.id.learn_imgView);
        learnedImageView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showTooltip(v, R.string.btn_mark_as_learned);
                return true;
            }
        });
        refreshWords();
        // check that the audio of the group is downloaded
        String parentId = DictionaryStore.getInstance().getParentId(groupId);
        int downloadedWordsCount = DictionaryStore.getInstance().countDownloadedAudioWords(
                parentId);
        Log.d(TAG, "downloadedWordsCount is: " + downloadedWordsCount);
        int totalAudioWords = DictionaryStore.getInstance().getTotalAudioWordsCount(
                DictionaryStore.getInstance().getParentId(groupId));
        Log.d(TAG, "totalAudioWords is: " + totalAudioWords);

        if ((groupItem.rObjId.equals("default_dictionary")) ||
                ((wordQueue.getCurrent() != null)
                        && DictionaryStore.getInstance().audioFileExists(wordQueue.getCurrent().id)) &&
                        downloadedWordsCount == totalAudioWords) {
            /*
            the default dictionary, or a group whose current word has its audio file
            and whose audio is fully downloaded, can play audio
             */
            Log.d(TAG, "audioReady");
            audioReady = true;
            View audioButton = findViewById(R.id.audio_button);
            audioButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    playAudio(v);
                }
            });
        } else {
            Log.d(TAG, "audio not Ready");
            audioReady = false;
            // If the group has audio but it is not ready, the button shows a sound-off icon and
            // explains with a toast when tapped. Groups without audio hide the button.
            if (hasAudio) {
                ((ImageView) this.findViewById(R.id.audio_button)).
                        setImageResource(R.drawable.icon_sound_off);
                this.findViewById(R.id.audio_button).
                        setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Toast.makeText(
                                        CardActivity.this.getApplicationContext(),
                                        R.string.msg_have_not_audio,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
            } else {
                this.findViewById(R.id.audio_button).
                        setVisibility(View.INVISIBLE);
            }
        }
        // This replaces the side taken from the group's level earlier in onCreate, so the
        // preference wins.
        firstSide = readFirstSidePref();
        // A savedSide of 0 means onPause recorded no side. onBackPressed and the start of onCreate
        // both reset it to 0.
        if (savedSide == 0 || savedSide == firstSide) {
            if (firstSide == 1) {
                currentSide = 1;
                hideAudio();
            } else {
                currentSide = 2;
                showAudio();
            }
        } else {
            firstSide = savedSide;
            currentSide = firstSide;
            if (firstSide == 1) {
                currentSide = 1;
                hideAudio();
            } else {
                currentSide = 2;
                showAudio();
            }
        }
        updateCurrentWordId();
        cardLayout.setCurrentWordPair(currentSidesText());
        learnedImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioPlayer
                        .stopWithDim(findViewById(R.id.audio_button));
                markCurrentLearned();
            }
        });
        skipResumeSetup = false;
        // This is set by onStop during a configuration change and cleared here so it applies only
        // once.
        if (restoreAudioButton) {
            audioButton.setAlpha(1);
            restoreAudioButton = false;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_card, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean rResult = true;
        // DrawerActivity handles the item first. Home finishes this activity only when super did
        // not handle it.
        if (!super.onOptionsItemSelected(item)) {
            switch (item.getItemId()) {
                // Respond to the action bar's Up/Home button
                case android.R.id.home:
                    finish();
                    break;
                default:
                    rResult = false;
                    break;
            }
        }
        return rResult;
    }

    @Override
    public void onPause() {
        // onCreate reads this value; the field is static, so it survives recreation.
        savedSide = currentSide;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // skipResumeSetup starts true and onCreate clears it, so the body below runs on the first
        // resume after onCreate. Later resumes return here until onCreate runs again.
        if (skipResumeSetup) {
            return;
        }
        skipResumeSetup = true;
        if (groupId != null) {
            WordItem groupItem = DictionaryStore.getInstance().getGroup(groupId);
            if (groupItem == null) {
                finish();
                return;
            }
        }
        try {
            // The preference is stored as a string. Values of 5 or less fall back to 24, and so do
            // non-numeric values.
            int textSize = Integer.valueOf(prefs
                    .getString("textsize", "24"));
            if (textSize <= 5) {
                textSize = Integer.valueOf("24");
            }
            cardLayout.setTextSize(textSize);
        } catch (NumberFormatException e) {
            cardLayout.setTextSize(Integer.valueOf("24"));
        }
        cardLayout.setAnimation(prefs.getBoolean("Card_animation", true));
        if (prefs.getBoolean("Card_texture", true)) {
            cardLayout.setDrawableID(R.drawable.cardback);
        } else {
            cardLayout.setDrawableID(0);
        }
        hideActionBar = prefs.getBoolean("Hide_actionbar", true);
        cardLayout.setLargeCard(prefs.getBoolean("Large_card", false));
        if (hideActionBar) {
            scheduleAutoHide();
        }
    }

    @Override
    public void onStop() {
        // The static fields outlive a rotation. A fully opaque audio button is remembered so
        // onCreate can restore alpha 1 on the new view. In every other stop, playback is stopped.
        if (isChangingConfigurations()) {
            // when changing orientation
            if (audioButton.getAlpha() == 1) {
                restoreAudioButton = true;
            }
        } else {
            AudioPlayer.stopWithDim(audioButton);
        }
        super.onStop();
    }
}
