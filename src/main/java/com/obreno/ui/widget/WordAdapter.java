package com.obreno.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obreno.activity.R;
import com.obreno.database.DictionaryStore;
import com.obreno.dictionary.FlaggedItem;

import java.util.List;

/**
 * The exam's word list, one row per word in the order of the list it was given (ExamActivity
 * scores by list index). A row shows the word; a tap on it shows or hides the translation
 * (FlaggedItem.hidden). The buttons 1, 2 and 3 give the word its mark, kept in
 * FlaggedItem.mark and in the stored exam, so a postponed exam comes back with its marks.
 */
public class WordAdapter extends ArrayAdapter<FlaggedItem> {

    private static final int[] MARK_IDS = {R.id.exam_mark_1, R.id.exam_mark_2, R.id.exam_mark_3};

    private final int backgroundColor;
    private final int selectedColor;

    public WordAdapter(Context context, List<FlaggedItem> words) {
        super(context, R.layout.listview_exam_word, words);
        backgroundColor = context.getResources().getColor(R.color.background);
        selectedColor = context.getResources().getColor(R.color.itemselected);
        // A word not marked yet starts with its translation hidden.
        for (FlaggedItem word : words) {
            word.hidden = word.mark == 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.listview_exam_word, parent, false);
        }
        final FlaggedItem word = getItem(position);

        ((TextView) row.findViewById(R.id.exam_word)).setText(word.firstWord);
        TextView translation = (TextView) row.findViewById(R.id.exam_translation);
        translation.setText(word.secondWord);
        translation.setVisibility(word.hidden ? View.INVISIBLE : View.VISIBLE);

        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                word.hidden = !word.hidden;
                notifyDataSetChanged();
            }
        });

        for (int i = 0; i < MARK_IDS.length; i++) {
            final int mark = i + 1;
            View button = row.findViewById(MARK_IDS[i]);
            button.setBackgroundColor(word.mark == mark ? selectedColor : backgroundColor);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    word.mark = mark;
                    word.hidden = false;
                    DictionaryStore.getInstance().setExamMark(word.id, mark);
                    notifyDataSetChanged();
                }
            });
        }
        return row;
    }
}
