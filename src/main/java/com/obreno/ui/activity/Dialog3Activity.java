package com.obreno.ui.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.obreno.activity.R;
import com.obreno.ui.dictionary.DownloadAudioDialog;

/**
 * Активити, в котором показывается диалоговый фрагмент
 */
public class Dialog3Activity extends Activity {

    /**
     * Указатель на текущий активный фрагмент
     */
    public DownloadAudioDialog fragment;
    /**
     * Фрагмент, ожидающий показа
     */
    public static DownloadAudioDialog pendingFragment;

    /**
     * Запоминаем фрагмент для показа при создании активити
     */
    public static void setPendingFragment(DownloadAudioDialog f) {
        // The static slot passes the dialog to onCreate. It must be set before the activity
        // starts.
        pendingFragment = f;
    }

    /**
     * Добавление ожидающего фрагмента
     * @param fm
     * @param tag
     */
    public void addFragment(FragmentManager fm, String tag) {
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(pendingFragment, tag);
        // commitAllowingStateLoss avoids an exception after state was saved, at the cost of the
        // transaction possibly being lost on restore.
        ft.commitAllowingStateLoss();
    }

    /**
     * Показываем ожидающий фрагмент
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clear the whole back stack so no earlier fragments remain.
        getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        setContentView(R.layout.activity_dialog3);

        if (pendingFragment == null) {
            // Restored after the process was killed: no dialog is pending, so the screen closes.
            finish();
        } else if (fragment == null) {
            DownloadAudioDialog.setActivity(this);
            fragment = pendingFragment;
            addFragment(getFragmentManager(), "q");
        } else {
            // A different pending dialog replaces the current one. Otherwise the activity just
            // closes.
            if (!DownloadAudioDialog.dictionary.getId().equals(pendingFragment.getId())) {
                DownloadAudioDialog.setActivity(this);
                fragment = pendingFragment;
                addFragment(getFragmentManager(), "q");
            } else
                finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * No super call, so fragment and view state are never saved for recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle state) {
    }
}
