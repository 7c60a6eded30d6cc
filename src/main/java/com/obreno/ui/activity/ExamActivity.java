/*
 * Runs a word exam: the user picks a dictionary, then one or more of its groups, and the words of
 * those groups are registered as an exam in DictionaryStore and listed in WordsList. On resume,
 * exam words already held by the store lead to a prompt to continue them; otherwise the selection
 * dialogs start. The done action goes through finishExam, which scores each word's mark, may ask
 * for confirmation when some words are unmarked, and then shows a grade. Before the activity
 * closes, it offers to mark failed words as difficult. The dialog fields are kept so later resumes
 * and onDestroy can dismiss them.
 */
package com.obreno.ui.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obreno.activity.R;
import com.obreno.database.DictionaryStore;
import com.obreno.dictionary.FlaggedItem;
import com.obreno.dictionary.LanguageItem;
import com.obreno.dictionary.WordItem;
import com.obreno.ui.widget.GroupAdapter;
import com.obreno.ui.widget.WordAdapter;
import com.obreno.utils.App;
import com.obreno.utils.IdNameMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExamActivity extends DrawerActivity {

    /**
     * Adapter over the current exam words, rebuilt each time words are loaded; its row positions
     * are the indices used by finishExam's marks and by showResult.
     */
    private WordAdapter wordAdapter;
    /**
     * Adapter of the open group dialog; its selectedPositions list holds the row positions the
     * user has toggled on.
     */
    private GroupAdapter groupAdapter;
    /**
     * Both selection dialogs are kept so a later resume and onDestroy can dismiss them.
     */
    private Dialog dictionaryDialog;
    private Dialog groupDialog;
    /**
     * Dictionaries in the same order as the dictionary dialog's rows, so a click position indexes
     * straight into this list.
     */
    private List<WordItem> dictionaries;
    /**
     * Maps group dialog row positions to group ids; createGroupAdapter rebuilds it for each group
     * dialog.
     */
    private IdNameMap idNameMap;
    /**
     * Row colors for unselected and selected groups, assigned in setupDialogs and handed to the
     * group adapter.
     */
    private int backgroundColor;
    private int selectedColor;
    private Dialog resultDialog;

    /**
     * The list most recently passed to createWordAdapter; finishExam reads each word's mark from
     * it.
     */
    List<FlaggedItem> words;
    private AlertDialog finishDialog;
    private AlertDialog continueDialog;

    /**
     * Current screen size, refreshed on configuration change; getPreview derives the preview
     * length from it.
     */
    private Point screenSize;


    /**
     * Presents the grade, clears the stored exam, and on close either collects failed words for
     * the difficulty prompt or finishes the activity. The dialog is not cancelable, so its close
     * button is the only way out.
     */
    private void showResult(int score, final HashMap<Integer, Integer> marks) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        // Average points per listed word with integer division: four words marked 3, 2, 1 and
        // unmarked give score 100 + 50 + 0 = 150 and grade 150 / 4 = 37. With no marks the grade
        // is 0, so an all-unmarked exam never reaches the division.
        int grade = marks.size() != 0 ? score / wordAdapter.getCount() : 0;
        builder.setMessage(getString(R.string.gradepoint) + " " + grade + "%");
        builder.setPositiveButton(getString(R.string.close),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        List failedWords = new ArrayList();
                        for (int i = 0; i < wordAdapter.getCount(); i++) {
                            // A word counts as failed when its mark is 1; starred words are left
                            // out, so they are not offered for marking again.
                            if (marks.containsKey(i) && marks.get(i) == 1 &&
                                    !wordAdapter.getItem(i).starred) {
                                failedWords.add(wordAdapter.getItem(i));
                            }
                        }
                        // Only a non-empty list leads to the difficulty prompt, which finishes the
                        // activity itself after either answer.
                        if (failedWords.size() > 0) {
                            confirmMarkDifficult(failedWords);
                        } else {
                            finish();
                        }
                    }
                });

        // Clearing here means a later onResume finds no exam words and starts selection afresh
        // rather than offering to continue this exam.
        DictionaryStore.getInstance().clearExam();
        resultDialog = builder.show();
    }

    /**
     * Opens a second dialog on top of the dictionary dialog, listing the chosen dictionary's child
     * groups with a preview of their words. The user toggles groups and starts the exam with the
     * selection; both dialogs close only once the chosen groups yield words.
     */
    private void showGroupDialog(WordItem dictionary) {
        groupDialog = new Dialog(this, android.R.style.Theme_Holo_Light_Dialog);
        groupDialog.setContentView(R.layout.dialog_exam_groupselect);
        groupDialog.setTitle(Html.fromHtml("<font color='#f26010'>" +
                getString(R.string.exam) + " : " + getString(R.string.groupselect) + "</font>"));
        // The title divider is found by its resource name at runtime and tinted orange.
        int dividerId = groupDialog.getContext().getResources()
                .getIdentifier("android:id/titleDivider", null, null);
        View divider = groupDialog.findViewById(dividerId);
        final ListView groupview = (ListView) groupDialog.findViewById(R.id.GroupList);
        Button btn_start = (Button) groupDialog.findViewById(R.id.btn_start);
        Button btn_select_all = (Button) groupDialog.findViewById(R.id.btn_select_all);

        TextView emptyView = (TextView) groupDialog.findViewById(R.id.view_empty);
        divider.setBackgroundColor(getResources().getColor(R.color.orange));
        emptyView.setText(R.string.msg_exam_list_group_empty);
        groupview.setEmptyView(emptyView);
        groupview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Building the adapter also rebuilds idNameMap, whose keys are this adapter's row
        // positions.
        groupAdapter = createGroupAdapter(dictionary.id);
        groupAdapter.setColors(backgroundColor, selectedColor);
        groupview.setAdapter(groupAdapter);
        // The empty view is hidden only when there are groups to show.
        if (groupAdapter.getCount() > 0) {
            emptyView.setVisibility(View.INVISIBLE);
        }
        groupview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(final AdapterView<?> parent, final View v, final int position,
                                    final long id) {
                // Tapping toggles a row. A present position is removed by its index in the list,
                // not as an object; otherwise it is added. The row color follows the new state.
                if (groupAdapter.selectedPositions.contains(Integer.valueOf(position))) {
                    groupAdapter.selectedPositions.remove(groupAdapter.selectedPositions
                            .indexOf(Integer.valueOf(position)));
                    v.setBackgroundColor(backgroundColor);
                } else {
                    groupAdapter.selectedPositions.add(Integer.valueOf(position));
                    v.setBackgroundColor(selectedColor);
                }
            }
        });
        btn_start.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View v) {
                if (groupAdapter.selectedPositions.size() > 0) {
                    // Show words
                    ArrayList<Integer> ids = groupAdapter.selectedPositions;
                    // The row positions are passed on as ids; idNameMap, keyed by row position,
                    // resolves them to group ids.
                    loadWordsByIds(ids);
                    // If the chosen groups hold no words, both dialogs stay open and a toast
                    // reports it.
                    if (!wordAdapter.isEmpty()) {
                        groupDialog.dismiss();
                        dictionaryDialog.dismiss();
                        if (!getResources().getBoolean(R.bool.isTablet)) {
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.selected_groups_empty, Toast.LENGTH_SHORT).show();
                    }
                } else if (!groupAdapter.isEmpty()) {
                    Toast.makeText(getApplicationContext(), R.string.groupnoselect, Toast.LENGTH_SHORT)
                            .show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.groupnoselect, Toast.LENGTH_SHORT)
                            .show();
                }
            }
        });

        btn_select_all.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing first keeps each position in the list at most once.
                groupAdapter.selectedPositions.clear();
                for (int i = 0; i < groupAdapter.getCount(); i++) {
                    groupAdapter.selectedPositions.add(i);
                    // getChildAt returns null for rows that have no view, and those rows are
                    // skipped.
                    View currview = groupview.getChildAt(i);
                    if (currview != null) {
                        currview.setBackgroundColor(selectedColor);
                    }
                }

            }
        });
        groupDialog.show();
    }

    /**
     * Registers the groups behind the given row positions as the exam in the store, then shows the
     * store's exam words in WordsList with row selection turned off.
     */
    private void loadWordsByIds(final ArrayList<Integer> ids) {
        ListView wordview = (ListView) findViewById(R.id.WordsList);
        View emptyView = findViewById(R.id.view_empty);
        wordview.setChoiceMode(ListView.CHOICE_MODE_NONE);
        wordAdapter = createWordAdapterFromIds(ids);
        wordview.setAdapter(wordAdapter);
        wordview.setEmptyView(emptyView);
    }

    /**
     * Shows an existing list of exam words, as when an earlier exam is continued, without adding
     * anything to the store.
     */
    private void loadWords(List<FlaggedItem> repeatWords) {
        ListView wordview = (ListView) findViewById(R.id.WordsList);
        View emptyView = findViewById(R.id.view_empty);
        wordview.setChoiceMode(ListView.CHOICE_MODE_NONE);
        wordAdapter = createWordAdapter(repeatWords);
        wordview.setAdapter(wordAdapter);
        wordview.setEmptyView(emptyView);
    }

    /**
     * Adds the group ids to the stored exam and reads the exam back, so the list shown is whatever
     * the store now holds for the exam.
     */
    private WordAdapter createWordAdapterFromIds(ArrayList<Integer> ids) {
        DictionaryStore.getInstance().addToExam(idNameMap.getNamesForIds(ids));
        return createWordAdapter(DictionaryStore.getInstance().getExamWords());
    }

    /**
     * Asks whether to resume exam words kept in the store. Yes lists them again; no clears the
     * stored exam and restarts dictionary selection. The dialog is not cancelable, so one of the
     * two must be chosen.
     */
    private void confirmContinue(final List<FlaggedItem> words) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(R.string.msg_exam_continue);
        builder.setPositiveButton(App.getContext().getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        loadWords(words);
                    }
                });
        builder.setNegativeButton(App.getContext().getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        DictionaryStore.getInstance().clearExam();
                        setupDialogs();
                    }
                });
        // The question left from an earlier resume goes first, as it is asked again.
        if (continueDialog != null) {
            continueDialog.dismiss();
        }
        continueDialog = builder.show();
    }


    /**
     * Offers to flag failed words as difficult. Yes marks each word in the store, resets its
     * learned state and updates the in-memory item's starred and downloaded flags. Either answer
     * finishes the activity.
     */
    private void confirmMarkDifficult(final List<LanguageItem> failedWords) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(R.string.areyousure_mark_as_difficult);
        builder.setPositiveButton(App.getContext().getResources().getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        for (LanguageItem word : failedWords) {
                            DictionaryStore.getInstance().markDifficult(word.id);
                            DictionaryStore.getInstance().resetLearned(word.id);
                            word.starred = true;
                            word.downloaded = false;
                        }
                        dialog.cancel();
                        finish();
                    }
                });
        builder.setNegativeButton(App.getContext().getResources().getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                });
        builder.show();
    }

    /**
     * Sets words to the same list the adapter gets, keeping finishExam's indices in step with the
     * adapter rows.
     */
    private WordAdapter createWordAdapter(final List<FlaggedItem> repeatWords) {
        words = repeatWords;
        return new WordAdapter(this, repeatWords);
    }

    private void setupDialogs() {
        // show one dialog and then chain
        // into the other
        showDictionaryDialog();
        // The colors are read only when a group dialog opens, which happens after a tap in the
        // dictionary dialog, so assigning them after showing that dialog is soon enough.
        backgroundColor = getResources().getColor(R.color.background);
        selectedColor = getResources().getColor(R.color.itemselected);
    }

    /**
     * Lists the user's dictionaries; tapping one opens its group dialog on top. Cancelling this
     * dialog, for example with back, finishes the activity.
     */
    private void showDictionaryDialog() {
        // Dialogs left from an earlier resume go first, as selection starts over; dismiss() does
        // not fire the dictionary dialog's cancel listener.
        if (groupDialog != null) {
            groupDialog.dismiss();
        }
        if (dictionaryDialog != null) {
            dictionaryDialog.dismiss();
        }
        // To open dictionary Dialog
        dictionaryDialog = new Dialog(this, android.R.style.Theme_Holo_Light_Dialog);
        dictionaryDialog.setContentView(R.layout.dialog_exam_groupselect);
        dictionaryDialog.setTitle(Html.fromHtml("<font color='#f26010'>" +
                getString(R.string.exam) + " : " + getString(R.string.dictionaryselect) + "</font>"));
        dictionaryDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(final DialogInterface dialog) {
                finish();
            }
        });
        final ListView dictview = (ListView) dictionaryDialog.findViewById(R.id.GroupList);
        LinearLayout buttons = (LinearLayout) dictionaryDialog.findViewById(R.id.buttons);
        TextView emptyView = (TextView) dictionaryDialog.findViewById(R.id.view_empty);
        int dividerId = dictionaryDialog.getContext().getResources()
                .getIdentifier("android:id/titleDivider", null, null);
        View divider = dictionaryDialog.findViewById(dividerId);
        divider.setBackgroundColor(getResources().getColor(R.color.orange));
        emptyView.setText(R.string.msg_exam_list_dict_empty);
        dictview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        final ArrayAdapter dictAdapter = createDictionaryAdapter();
        dictview.setAdapter(dictAdapter);
        if (dictAdapter.getCount() > 0) {
            emptyView.setVisibility(View.INVISIBLE);
        }
        // The shared layout's buttons are needed only by the group dialog and are hidden here.
        buttons.setVisibility(View.GONE);
        dictview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
                WordItem dictionary = dictionaries.get(position);
                showGroupDialog(dictionary);
            }
        });
        dictionaryDialog.show();
    }

    /**
     * Fetches the parent groups, keeps those that pass WordItem.filterByOwner, and stores the
     * result in dictionaries so row positions match it. The adapter shows each item's word text.
     */
    public ArrayAdapter createDictionaryAdapter() {
        dictionaries = DictionaryStore.getInstance().getParentGroups();
        dictionaries = WordItem.filterByOwner(new ArrayList<WordItem>(dictionaries));
        String[] names = new String[dictionaries.size()];
        for (int i = 0; i < dictionaries.size(); i++) {
            names[i] = dictionaries.get(i).word;
        }
        return new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names);
    }

    /**
     * Lists the dictionary's owner-filtered child groups in sorted order and skips any group whose
     * preview is empty. Each kept group gets a Name/Data row and an idNameMap entry keyed by a
     * counter, so the counter equals the row position. Example: groups A, B and C, where B has no
     * words, give rows 0 → A and 1 → C.
     */
    public GroupAdapter createGroupAdapter(final String id) {
        List<WordItem> groups = DictionaryStore.getInstance().getChildGroupsById(id);
        groups = WordItem.filterByOwner(new ArrayList<WordItem>(groups));
        Collections.sort(groups);
        final List<Map<String, String>> groupData = new ArrayList<Map<String, String>>();
        idNameMap = new IdNameMap();
        int count = 0;
        for (WordItem group : groups) {
            // getPreview returns an empty string only when the group's cursor has no rows, since
            // every appended word carries a trailing space.
            if (!getPreview(group.getId()).equals("")) {
                Map<String, String> curGroupMap = new HashMap<String, String>();
                groupData.add(curGroupMap);
                curGroupMap.put("Name", group.word);
                curGroupMap.put("Data", getPreview(group.getId()));
                idNameMap.putName(count, group.getId());
                count++;
            }
        }
        // Create string map used in the adapter
        String[] groupFrom = {"Name", "Data"};

        // Keys Name and Data fill text1 and text2 of each row.
        int[] groupTo = {R.id.text1, R.id.text2};
        return new GroupAdapter(this, groupData, R.layout.listviewlayout, groupFrom, groupTo);
    }

    /**
     * Builds a preview of a group's words from column 1 of its word cursor, each followed by a
     * space. It stops once the character count reaches a limit or the rows run out, so the last
     * word may pass the limit. It returns an empty string for an empty cursor and closes the
     * cursor in both cases.
     */
    public String getPreview(final String id) {
        Cursor cursor = DictionaryStore.getInstance().getWordsCursor(id);
        int charsum = 0;
        StringBuilder preview = new StringBuilder();
        if (cursor.getCount() > 0) {
            int addrange = 0;
            // Limit is (height - width / 8) / 10. For example, x 1280 and y 800 give (800 - 160) /
            // 10 = 64 characters.
            addrange = ((screenSize.y - (screenSize.x / 8)) / 10);
            do {
                preview.append(cursor.getString(1));
                preview.append(" ");
                charsum += cursor.getString(1).length() + 1;
                cursor.moveToNext();
            } while (charsum < addrange && !cursor.isAfterLast());
        }
        cursor.close();
        return preview.toString();
    }

    /**
     * Scores the words: a mark m above 0 adds (m - 1) * 50 points and is recorded in marks under
     * the word's index, while mark 0 counts as unmarked. If some words lack a mark, the user
     * chooses between finishing with the partial score and postponing.
     */
    protected void finishExam() {
        int score = 0;
        HashMap<Integer, Integer> marks = new HashMap<Integer, Integer>();

        for (int i = 0; i < words.size(); i++) {
            FlaggedItem word = words.get(i);
            if (word.mark > 0) {
                score += (word.mark - 1) * 50;
                marks.put(i, word.mark);
            }
        }

        if (marks.size() != words.size()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setCancelable(false);
            builder.setMessage(getString(R.string.msg_exam_sure_end));
            final int finalScore = score;
            builder.setPositiveButton(getString(R.string.exam_finish),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            showResult(finalScore, marks);
                        }
                    });
            // Postponing finishes without clearing the stored exam, so the next onResume finds the
            // words and offers to continue them.
            builder.setNegativeButton(getString(R.string.exam_postpone),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            finish();
                        }
                    });

            // Kept so onResume and onDestroy can dismiss it.
            finishDialog = builder.show();

        } else {
            showResult(score, marks);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        screenSize = getScreenSize();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam);

        // The screen size must be known before any group preview is built in the dialogs opened
        // from onResume.
        screenSize = getScreenSize();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_exam, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (groupDialog != null) {
            groupDialog.dismiss();
        }
        if (dictionaryDialog != null) {
            dictionaryDialog.dismiss();
        }
        if (resultDialog != null) {
            resultDialog.dismiss();
        }
        if (finishDialog != null) {
            finishDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_done:
                finishExam();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // The checks below decide what is shown next.
        if (finishDialog != null && finishDialog.isShowing()) {
            finishDialog.dismiss();
        }
        ListView wordList = (ListView) findViewById(R.id.WordsList);
        // Clearing the adapter keeps stale words from showing while the prompt or the dialogs are
        // up.
        wordList.setAdapter(null);
        List<FlaggedItem> currentWords = DictionaryStore.getInstance().getExamWords();
        // Exam words left in the store, from a postponed exam for example, lead to the continue
        // prompt.
        if (currentWords.size() > 0) {
            confirmContinue(currentWords);
        } else {
            setupDialogs();
        }
    }
}
