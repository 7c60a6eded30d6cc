package com.obreno.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.obreno.dictionary.WordItem;
import com.obreno.activity.R;
import com.obreno.database.DictionaryStore;
import com.obreno.ui.widget.SpinnerAdapter;
import com.obreno.utils.AppSettings;
import com.obreno.utils.DisplayUtils;
import com.obreno.web.HttpRequester;

import java.util.ArrayList;
import java.util.List;

/**
 * Активити для добавления/редактирования названия словаря / категории.
 */
public class AddEditGroupActivity extends DrawerActivity {

    /**
     * Строка используемая для лога ошибок в LogCat
     */
    public static final String TAG = AddEditGroupActivity.class.getSimpleName();

    /**
     * Переменные полей Activity по смыслу названия
     */
    private EditText nameField;
    private View parentGroupView;
    private Spinner parentSpinner;
    private Button addButton;
    /**
     * Group being edited. It is read from the intent only in edit mode and stays null when adding.
     */
    private WordItem group;

    /**
     * Собираем группу из полей формы
     * @param isEdit true при редактировании
     * @return группа для сохранения
     */
    private WordItem buildGroup(boolean isEdit) {
        //ссылка на класс в котором хранится состояние словаря/категории
        WordItem group = new WordItem();

        // Задаем владельца, только при добавлении
        if (AppSettings.hasSavedCredentials()) {
            // The owner comes from saved credentials only when adding, and only for a non-empty
            // login. Otherwise ownerLogin keeps its default.
            if (!isEdit) {
                String login = AppSettings.getCredentials().getLogin();
                if (login != null && login.length() > 0)
                    group.ownerLogin = login;
            }
        }

        group.word = nameField.getText().toString();

        // The spinner gets an adapter only when a parent id was given, so without one rObjId stays
        // unset and the result is a top-level dictionary.
        if (parentSpinner.getAdapter() != null)
            group.rObjId = ((WordItem) parentSpinner.getSelectedItem()).id;

        // Если редакируем, добавляем идентификатор
        // Владельца берем у родительской группы, если она есть
        if (this.group != null) {
            // Editing keeps the original id so the store updates the record instead of creating a
            // new one.
            group.id = this.group.id;

            // The owner of a nested group is read from its original parent (this.group.rObjId),
            // not from the parent picked in the spinner. A top-level group keeps its own owner.
            if (this.group.rObjId != null && this.group.rObjId.length() > 0)
            {
                group.ownerLogin = DictionaryStore.getInstance().getGroup(this.group.rObjId).ownerLogin;
            }
            else
                group.ownerLogin = this.group.ownerLogin;
        }

        return group;
    }

    /**
     * Запуск нового Activity с передачей в него данных через интент
     * @param activity
     * @param group родительская группа или null
     */
    public static void startAdd(Activity activity, WordItem group) {
        //Создаем намерение
        Intent intent = new Intent(activity, AddEditGroupActivity.class);
        // The action string tells onCreate which mode to use. The group is passed as a JSON string
        // under "Group".
        intent.setAction("add");
        // добавляем в параметры JSON строку содержащую данные по группе
        if (group != null) {
            try {
                intent.putExtra("Group", HttpRequester.getMapper().writeValueAsString(group));
            }
            catch (Exception ex) {
                Log.e(TAG, "Ошибка парсинга группы слов в JSON", ex);
                // If the group cannot be serialized, the activity is not started at all.
                return;
            }
        }

        // Запускаем Activity на результат
        activity.startActivityForResult(intent, 3);
    }

    /**
     * Заполняем список родительских групп и выбираем нужную.
     * Если родителя нет, список прячем.
     * @param initialId идентификатор родительской группы
     */
    private void setupParentSpinner(String initialId) {
        // A null or empty parent id means a top-level dictionary. The parent selector is hidden,
        // the dictionary hint is shown and even padding is applied.
        if (TextUtils.isEmpty(initialId)) {
            parentGroupView.setVisibility(View.GONE);
            nameField.setHint(getString(R.string.namedictionary));
            int pad = getResources().getDimensionPixelSize(R.dimen.edit_text_paddin);
            nameField.setPadding(pad, pad, pad, pad);
        }
        else {
            List<WordItem> groups = DictionaryStore.getInstance().getParentGroups();
            // filterHidden gets a copy, so the store's list is not handed to it directly.
            List<WordItem> visibleGroups = WordItem.filterHidden(new ArrayList<WordItem>(groups));
            // Адаптер для списка словарей
            SpinnerAdapter spinnerAdapter = new SpinnerAdapter(this, visibleGroups);
            spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
            parentSpinner.setAdapter(spinnerAdapter);

            // Выбираем словарь по-умолчанию
            int i = 0;
            // The index follows visibleGroups, which is also the adapter order. A parent filtered
            // out above is added at the end and selected, so saving keeps it; an absent one leaves
            // the spinner at its default position.
            for (WordItem g : visibleGroups) {
                if (g.id.equals(initialId)) {
                    parentSpinner.setSelection(i);
                    break;
                }
                ++i;
            }
            if (i == visibleGroups.size() && DictionaryStore.getInstance().getGroup(initialId) != null) {
                spinnerAdapter.add(DictionaryStore.getInstance().getGroup(initialId));
                parentSpinner.setSelection(i);
            }
        }
        
    }

    /**
     * Активити интента для редактирования группы
     * @param activity
     * @param group данные по созданной группе
     */
    public static void startEdit(Activity activity, WordItem group) {
        // A null group starts nothing. The request code is the same 3 as startAdd.
        if (group != null) {
            Intent intent = new Intent(activity, AddEditGroupActivity.class);
            intent.setAction("edit");
            try {
                intent.putExtra("Group", HttpRequester.getMapper().writeValueAsString(group));
            }
            catch (Exception ex) {
                Log.e(TAG, "Ошибка парсинга группы слов в JSON", ex);
                return;
            }
            activity.startActivityForResult(intent, 3);
        }
    }

    /**
     * Добавляем группу в БД
     */
    private void addGroup() {
        // false marks adding, the only case where the owner can come from credentials.
        if (DictionaryStore.getInstance().addGroup(buildGroup(false)))
        {
            finishWithResult();
        }
        else {
            Toast.makeText(AddEditGroupActivity.this, R.string.err, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Обновляем данные группы
     */
    private void updateGroup() {
        if (DictionaryStore.getInstance().updateGroupSynced(buildGroup(true)))
        {
            finishWithResult();
        }
        else {
            Toast.makeText(AddEditGroupActivity.this, R.string.err, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Завершаем результат операции
     */
    private void finishWithResult() {
        Intent intent = new Intent();
        // parentGroupId is returned only when the parent spinner was populated, that is, for a
        // nested group.
        if (parentSpinner.getAdapter() != null)
            intent.putExtra("parentGroupId", ((WordItem)parentSpinner.getSelectedItem()).id);
        setResult(RESULT_OK, intent);
        finish();
        // Uses the application context because the activity is already finishing.
        Toast.makeText(getApplicationContext(), R.string.success, Toast.LENGTH_SHORT).show();
    }


    /**
     * Only binds views. It must run after setContentView and before anything touches the fields.
     */
    protected void bindViews() {
        nameField = (EditText) findViewById(R.id.group_name);
        parentGroupView = findViewById(R.id.view_parent_group);
        parentSpinner = (Spinner) findViewById(R.id.parent_group);
        addButton = (Button) findViewById(R.id.add);
    }

    /**
     * При заполнении поля наименование
     * проверяем чтобы поле было не пустым
     * изменяем статус в БД если редактируем словарь
     * или добавляем если добавляем
     */
    protected void submitForm() {
        // Clear the previous error before validating again.
        nameField.setError(null);
        // An empty name sets an error and saves nothing.
        if (DisplayUtils.isEmpty(nameField.getText().toString())) {
            nameField.setError(getString(R.string.field_required));
        }
        else if ("edit".equals(getIntent().getAction())) {
            updateGroup();
        }
        else
            addGroup();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_edit_group);

        // Views must be bound here, after setContentView, because the code below uses them.
        bindViews();
        getActionBar().setDisplayHomeAsUpEnabled(true);

        String initalParent = null;

        if ("edit".equals(getIntent().getAction())) {
            if (getIntent().getExtras() != null) {
                // Получаем данные состоящие по тегу группы, если он равен null то заканчиваем алгоритм
                String groupString = getIntent().getExtras().getString("Group");
                if (DisplayUtils.isEmpty(groupString)) {
                    Log.e(TAG, "Group doesn't exist!");
                    finish();
                }
                else {
                    // парсим строку с JSON в группу
                    try {
                        group = HttpRequester.getMapper().readValue(groupString, WordItem.class);

                    }
                    catch (Exception ex) {
                        Log.e(TAG, Log.getStackTraceString(ex));
                        finish();
                    }
                }
            }
            setTitle(String.format(getResources().getString(R.string.title_activity_edit_group), group.word));

            nameField.setText(group.word);
            // Перемещаем курсор в конец поля
            nameField.setSelection(nameField.length());

            addButton.setText(R.string.save);

            // The edited group's parent preselects the spinner. An empty parent hides it.
            initalParent = group.rObjId;
        }
        else {
            // Проверяем, передана ли родительская группа
            if (getIntent().getExtras() != null) {
                // Получаем данные состоящие по тегу группы, если он равен null то заканчиваем алгоритм
                String initalParentString = getIntent().getExtras().getString("Group");
                if (!DisplayUtils.isEmpty(initalParentString)) {
                    try {
                        // Only the id of the passed parent group is used.
                        initalParent = HttpRequester.getMapper().readValue(initalParentString, WordItem.class).id;
                    } catch (Exception ex) {
                        Log.e(TAG, Log.getStackTraceString(ex));
                        finish();
                    }
                }
            }

            // Without a parent a dictionary is being added. Otherwise a group inside one is being
            // added.
            setTitle(DisplayUtils.isEmpty(initalParent) ? R.string.title_activity_add_dictionary : R.string.title_activity_add_group);
        }

        // По Id группы  словарей получаем данные и вносим их в выпадающий список
        setupParentSpinner(initalParent);

        Typeface tf = DisplayUtils.getTypeface(this, DisplayUtils.FontStyle.REGULAR);
        nameField.setTypeface(tf);

        /**
         * Слушатель евентов нажатия клавиш
         * выполняем код при нажатии enter
         */
        nameField.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // React only to ACTION_DOWN so one Enter press submits once. Returning true
                // consumes the key, so no newline reaches the field.
                if (event.getAction() == KeyEvent.ACTION_DOWN &&
                        keyCode == KeyEvent.KEYCODE_ENTER) {
                    submitForm();
                    handled = true;
                }
                return handled;
            }
        });

        /**
         * Слушатель на кнопку добавления
         */
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitForm();
            }
        });
        /**
         * С задержкой ставим фокус на поле ввода и показываем клавиатуру
         */
        nameField.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs after a 500 ms delay so the field can take focus before the keyboard is
                // requested.
                nameField.requestFocus();
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(nameField, 0);
            }
        }, 500);
    }

    /**
     * Слушатель кнопки возврата
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Up closes the form without setting a result.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Close the form if the edited group was removed from the store while the activity was in
        // the background.
        if (group != null && DictionaryStore.getInstance().getGroup(group.id) == null) {
            finish();
        }
    }

}
