/*
 * Adds words with translations to one group, or edits one existing word; the intent action "add"
 * or "edit" picks the mode. The static starters serialize a group or a word to JSON with the
 * shared mapper and start this screen for a result, and onCreate reads that JSON back into the
 * group or word field. In edit mode two spinners choose a dictionary and then one of its groups,
 * and saving returns the changed word as JSON. In add mode the screen stays open after each save
 * and collects the new ids, which back and up navigation return under "WordsIDs". onResume closes
 * the screen once its word or group is gone from DictionaryStore.
 */
package com.obreno.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.obreno.dictionary.WordItem;
import com.obreno.dictionary.LanguageItem;
import com.obreno.activity.R;
import com.obreno.database.DictionaryStore;
import com.obreno.ui.widget.SpinnerAdapter;
import com.obreno.utils.DisplayUtils;
import com.obreno.web.HttpRequester;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Активити нового слова и перевода на него
 */
public class AddEditWordsActivity extends DrawerActivity {

    public static final String TAG = AddEditWordsActivity.class.getSimpleName();

    private EditText wordField;
    private EditText translationField;
    private Spinner dictionarySpinner;
    private Spinner groupSpinner;
    private LinearLayout spinnerHolder;
    Button addButton;
    /**
     * Set only in edit mode, from the "Word" extra; it stays null in add mode, and onResume relies
     * on that to pick which item to check.
     */
    private LanguageItem word;
    /**
     * In add mode this is the group that receives new words. In edit mode it is the word's current
     * group, looked up in the store and used only to preselect its dictionary.
     */
    private WordItem group;
    /**
     * Ids of words saved during this visit. They go back to the caller as "WordsIDs", so after an
     * edit the caller gets an empty list.
     */
    private ArrayList<String> addedIds = new ArrayList<>();



    /**
     * Создаем Активити нового слова
     * @param activity
     * @param group
     * Состояние текущей группы
     */
    public static void startAddWord(Activity activity, WordItem group) {
        // A null group starts nothing. If serialization fails, the error is logged and the method
        // returns without starting the screen.
        if (group != null) {
            Intent intent = new Intent(activity, AddEditWordsActivity.class);
            intent.setAction("add");
            try {
                intent.putExtra("Group", HttpRequester.getMapper().writeValueAsString(group));
            } catch (Exception ex) {
                Log.e(TAG, "Ошибка парсинга группы слов в JSON", ex);
                return;
            }
            // Request code 1 marks add results, and startEditWord uses 2, so the caller can tell
            // the two apart.
            activity.startActivityForResult(intent, 1);
        }
    }

    /**
     * Редактируем слово
     * @param activity
     * @param word
     * Состояние текущего слова
     */
    public static void startEditWord(Activity activity, LanguageItem word) {
        if (word != null) {
            Intent intent = new Intent(activity, AddEditWordsActivity.class);
            intent.setAction("edit");
            try {
                intent.putExtra("Word", HttpRequester.getMapper().writeValueAsString(word));
            } catch (Exception ex) {
                Log.e(TAG, "Ошибка парсинга слова в JSON", ex);
                return;
            }
            activity.startActivityForResult(intent, 2);
        }
    }

    /**
     * Заполняем список групп выбранного словаря
     * и выбираем группу слова
     * @param dictionaryId
     * Идентификатор словаря
     */
    private void populateGroups(String dictionaryId) {
        // The spinner lists the groups under that dictionary.
        List<WordItem> dictionaryGroups = DictionaryStore.getInstance().getDictionaryGroups(dictionaryId);
        // onCreate must set a SpinnerAdapter on groupSpinner before the first call, or this cast
        // fails.
        SpinnerAdapter adapter = (SpinnerAdapter)groupSpinner.getAdapter();

        adapter.clear();
        adapter.addAll(dictionaryGroups);
        adapter.notifyDataSetChanged();

        // Positions match dictionaryGroups because the adapter was just filled from that list in
        // the same order. For example, with groups [A, B, C] and word.rObjId equal to B's id,
        // setSelection(1) runs. If the word's group is not in this dictionary, setSelection is
        // never called.
        int i = 0;
        for (WordItem dictionaryGroup : dictionaryGroups) {
            if (dictionaryGroup.id.equals(word.rObjId)) {
                groupSpinner.setSelection(i);
                break;
            }
            ++i;
        }
    }

    /**
     * Заголовок текущего режима Активити редактирование
     */
    private void setEditMode() {
        setTitle(R.string.title_activity_edit_words);
        addButton.setText(R.string.save);
    }
    /**
     * Заголовок текущего режима Активити добавление
     */
    private void setAddMode() {
        // The title is built from the group's name, so the group must already be parsed from the
        // extras.
        setTitle(String.format(getString(R.string.title_activity_add), group.word));
    }

    /**
     * Добавляем новое слово в текущую группу
     */
    private void addWord() {
        // The id is made here, before the insert, so the same value can be recorded in addedIds
        // once the store accepts the word.
        String wordId = UUID.randomUUID().toString();
        // The new word is hidden ("yes") only when its group's hidden flag equals "yes"; any other
        // value gives "no".
        if (DictionaryStore.getInstance().addWord(new LanguageItem(wordId, wordField.getText().toString(),
                translationField.getText().toString(), null, group.id, group.hidden.equals("yes") ? "yes" : "no"))) {

            // The fields are cleared and refocused so the next word can be typed without leaving
            // the screen.
            wordField.setText("");
            translationField.setText("");
            wordField.requestFocus();
            Toast.makeText(getApplicationContext(), R.string.success, Toast.LENGTH_SHORT).show();
            addedIds.add(wordId);
        }
        else {
            Toast.makeText(getApplicationContext(), R.string.err, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Сохраняем изменения слова и возвращаем его через интент
     */
    private void updateWord() {
        // Both texts are copied into the in-memory word before the group check, so an early return
        // below leaves the word changed but not saved.
        word.firstWord = wordField.getText().toString();
        word.secondWord = translationField.getText().toString();
        // The group comes from the spinner, so saving can move the word to another group or
        // dictionary. A dictionary without groups leaves nothing selected, and nothing is saved.
        if (groupSpinner.getSelectedItem() == null) {
            Toast.makeText(getApplicationContext(), R.string.msg_list_of_groups_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        word.rObjId = ((WordItem)groupSpinner.getSelectedItem()).getId();
        if (DictionaryStore.getInstance().updateWordSynced(word)) {
            Toast.makeText(getApplicationContext(), R.string.success, Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            // If serialization fails, the result is still RESULT_OK, just without the "Word"
            // extra.
            try {
                intent.putExtra("Word", HttpRequester.getMapper().writeValueAsString(word));
            } catch (Exception ex) {
                Log.e(TAG, "Ошибка парсинга слова в JSON", ex);
            }
            setResult(RESULT_OK, intent);
            finish();
        }
        else {
            Toast.makeText(getApplicationContext(), R.string.err, Toast.LENGTH_SHORT).show();
        }
    }

    protected void bindViews() {
        wordField = (EditText) findViewById(R.id.word);
        translationField = (EditText) findViewById(R.id.translation);
        dictionarySpinner = (Spinner) findViewById(R.id.dictionary);
        groupSpinner = (Spinner) findViewById(R.id.group);
        spinnerHolder = (LinearLayout) findViewById(R.id.spinnerholder);
        addButton = (Button) findViewById(R.id.add);
    }

    /**
     * При заполнении полей данными
     * проверяем чтобы поля были не пустыми
     */
    protected void submitForm() {
        // Old errors are cleared first, so only the field that fails now is marked.
        wordField.setError(null);
        translationField.setError(null);
        // The word is checked before the translation. The first empty field gets the error and the
        // focus, and nothing is saved.
        if (DisplayUtils.isEmpty(wordField.getText().toString())) {
            wordField.setError(getString(R.string.field_required));
            wordField.requestFocus();
        }
        else if (DisplayUtils.isEmpty(translationField.getText().toString())) {
            translationField.setError(getString(R.string.field_required));
            translationField.requestFocus();
        }
        else if ("edit".equals(getIntent().getAction())) {
            updateWord();
        }
        else
            addWord();

    }

    /**
     * Обрабатываем данные по нажатию кнопки возврат
     * возвращаем идентификаторы добавленных слов через интент
     */
    @Override
    public void onBackPressed() {
        // The list is returned with RESULT_OK even when empty, so a back press always reports
        // success to the caller.
        if (addedIds != null) {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("WordsIDs", addedIds);
            setResult(RESULT_OK, intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Читаем слово или группу из интента и настраиваем форму
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        setContentView(R.layout.activity_add_edit_words);

        bindViews();

        // Without extras neither mode is parsed, so word and group stay null.
        if (getIntent().getExtras() != null) {
            if ("edit".equals(getIntent().getAction())) {
                String initialWordString = getIntent().getExtras().getString("Word");
                if (DisplayUtils.isEmpty(initialWordString))
                {
                    Log.e(TAG, "Word doesn't exist!");
                    finish();
                    // Returning right after finish() keeps the code below from using a null word.
                    return;
                }
                else {
                    try {
                        word = HttpRequester.getMapper().readValue(initialWordString, LanguageItem.class);
                    }
                    catch (Exception ex) {
                        Log.e(TAG, Log.getStackTraceString(ex));
                        finish();
                        return;
                    }
                }

                wordField.setText(word.firstWord);

                // Список словарей
                List<WordItem> dictionaries = DictionaryStore.getInstance().getUserCreatedDictionaries();
                SpinnerAdapter spinnerAdapter = new SpinnerAdapter(this, dictionaries);

                spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                dictionarySpinner.setAdapter(spinnerAdapter);

                // Выбираем словарь, в котором лежит группа слова
                group = DictionaryStore.getInstance().getGroup(word.rObjId);
                // If no dictionary matches, no selection call is made and the spinner keeps its
                // default position.
                int i = 0;
                for (WordItem dictionary : dictionaries) {
                    if (dictionary.id.equals(group.rObjId)) {
                        dictionarySpinner.setSelection(i);
                        break;
                    }
                    ++i;
                }

                // Адаптер структуры группы слов
                SpinnerAdapter groupAdapter = new SpinnerAdapter(this);
                groupAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
                groupSpinner.setAdapter(groupAdapter);
                // Groups are filled once for the preselected dictionary before the listener is
                // attached, so updateWord always finds an adapter.
                populateGroups(((WordItem) dictionarySpinner.getSelectedItem()).getId());

                // При смене словаря обновляем список групп
                dictionarySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Changing the dictionary replaces the whole group list.
                        populateGroups(((WordItem)dictionarySpinner.getSelectedItem()).getId());
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        // When nothing is selected, the first dictionary is chosen again.
                        dictionarySpinner.setSelection(0);
                    }
                });
                // The dictionary and group pickers are made visible only on this edit path.
                spinnerHolder.setVisibility(View.VISIBLE);

                translationField.setText(word.secondWord);
            }
            // This is a separate check, not an else, but an intent has only one action, so at most
            // one branch runs.
            if ("add".equals(getIntent().getAction())) {
                String groupString = getIntent().getExtras().getString("Group");
                if (DisplayUtils.isEmpty(groupString))
                {
                    Log.e(TAG, "Group doesn't exist!");
                    finish();
                    return;
                }
                else {
                    try {
                        group = HttpRequester.getMapper().readValue(groupString, WordItem.class);
                    }
                    catch (Exception ex) {
                        Log.e(TAG,  Log.getStackTraceString(ex));
                        finish();
                        return;
                    }
                }
            }
        }

        Typeface tf = DisplayUtils.getTypeface(this, DisplayUtils.FontStyle.REGULAR);
        wordField.setTypeface(tf);
        translationField.setTypeface(tf);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });

        // Mode setup comes after parsing because setAddMode reads group.word. Any other action
        // closes the screen.
        if ("edit".equals(getIntent().getAction())) {
            setEditMode();
        } else if ("add".equals(getIntent().getAction())) {
            setAddMode();
        } else {
            Log.e("AddEditWords", "Unknown action key.");
            finish();
        }

    }

    /**
     * Обработка кнопки возврата в панели действий
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation reports the added ids the same way onBackPressed does, then
                // closes.
                if (addedIds != null) {
                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("WordsIDs", addedIds);
                    setResult(RESULT_OK, intent);
                }
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The word is checked first. In edit mode, when the word still exists, the group is not
        // checked, so only add mode closes on a deleted group.
        if (word != null && DictionaryStore.getInstance().getWord(word.id) == null) {
            finish();
        }
        else if (group != null && DictionaryStore.getInstance().getGroup(group.id) == null) {
            finish();
        }
    }



}
