/*
 * Base activity that lets any screen close every other screen and manages simple dialogs. Each
 * instance registers a local-broadcast receiver in onCreate and unregisters it in onDestroy, so
 * finishAllActivities reaches every BaseActivity still alive in the process, the caller included.
 * showDialog records the last dialog it showed so dismissDialog can close it, and showMessage and
 * showConfirm build their alerts through it. A static download confirmation and a screen-size
 * helper need no instance state.
 */
package com.obreno.ui.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Display;
import android.view.View;

import com.obreno.activity.R;
import com.obreno.dictionary.Package;
import com.obreno.utils.App;
import com.obreno.web.StoreInternetManager;

public abstract class BaseActivity extends Activity {
    private static final String TAG = BaseActivity.class.getSimpleName();
    /**
     * Holds only the most recent dialog passed to showDialog; showing another overwrites it, so
     * dismissDialog closes only the latest one.
     */
    private Dialog currentDialog;
    /**
     * Non-null only between registerFinishReceiver and unregisterFinishReceiver; the two-argument
     * onCreate checks it to avoid registering twice.
     */
    private BroadcastReceiver finishReceiver;

    /* Регистрация ресивера для закрытия всех активние по броадкасту */
    private void registerFinishReceiver() {

        Log.i(TAG, "Регистрирую ресивер для закрытия всех активностей " + this.getClass().getSimpleName());

        // The action string must match the one finishAllActivities sends, or the broadcast reaches
        // no receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("receiver_finish_all");

        finishReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Finishes the enclosing activity; its onDestroy then unregisters this receiver.
                finish();
                Log.i(TAG, "Закрываюсь " + BaseActivity.this.getClass().getSimpleName());
            }
        };
        // LocalBroadcastManager keeps one instance per process, so every activity registers with
        // the same manager that finishAllActivities sends through.
        LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, filter);
    }

    /**
     * Yes starts downloading pkg through the StoreInternetManager singleton with false as its
     * second argument; No and a cancel make view visible again when it is not null.
     */
    public static void showConfirmDialog(final Package pkg, final Context context, final View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Back and outside touches cannot close the dialog, but both buttons call cancel(), so the
        // cancel listener also runs after Yes and makes view visible there as well.
        builder.setCancelable(false);
        builder.setMessage(context.getString(R.string.download_confirm_dialog));
                builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StoreInternetManager.getInstance().downloadDictionary(pkg, false);
                        dialog.cancel();
                    }
                });
        builder.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                dialog.cancel();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        });
        builder.show();
    }

    private void unregisterFinishReceiver() {

        Log.i(TAG, "Отрегистрирую ресивер для закрытия всех активностей " + this.getClass().getSimpleName());
        if (finishReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
        }

        // Cleared so a second call only logs, and a later registerFinishReceiver starts fresh.
        finishReceiver = null;
    }


    /**
     * A resource id of 0 shows nothing; the text is resolved through the application context.
     */
    protected void showResourceMessage(int messageRes, DialogInterface.OnClickListener onClick) {
        if (messageRes != 0) {
            String message = App.getContext().getString(messageRes);
            showMessage(message, onClick);
        }
    }

    protected void showResourceConfirm(int messageRes, DialogInterface.OnClickListener successOnClick, DialogInterface.OnClickListener failOnClick) {
        if (messageRes != 0) {
            String message = App.getContext().getString(messageRes);
            showConfirm(message, successOnClick, failOnClick);
        }
    }

    /**
     * The dialog is stored before it is shown so dismissDialog can always reach it.
     */
    protected void showDialog(Dialog dialog) {
        this.currentDialog = dialog;
        dialog.show();
    }

    protected void showMessage(String message, final DialogInterface.OnClickListener onClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // OK runs the caller's listener first and then dismisses; with a null listener it only
        // dismisses.
        builder.setMessage(message).setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if (onClick != null) {
                    onClick.onClick(dialog, id);
                }
                dialog.dismiss();
            }
        });
        showDialog(builder.create());
    }

    protected void showConfirm(String message, final DialogInterface.OnClickListener successOnClick, final DialogInterface.OnClickListener failOnClick) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Each button runs its own optional listener before dismissing; setCancelable(false) keeps
        // Back from closing the dialog without an answer.
        builder.setMessage(message).setCancelable(false).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (successOnClick != null) {
                    successOnClick.onClick(dialog, id);
                }
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                if (failOnClick != null) {
                    failOnClick.onClick(dialog, id);
                }

                dialog.dismiss();
            }
        });
        showDialog(builder.create());
    }

    protected void dismissDialog() {
        if (currentDialog != null) {
            currentDialog.dismiss();
        }
        // The reference is cleared even when no dialog was recorded, so repeated calls do nothing.
        currentDialog = null;
    }

    /**
     * Returns the default display size in pixels: getSize on API 13 and later, the older getWidth
     * and getHeight before that.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public Point getScreenSize() {

        Display display = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            display.getSize(point);
        } else {
            point.x = display.getWidth();
            point.y = display.getHeight();
        }
        return point;
    }

    /**
     * The broadcast also reaches the calling activity, since its own receiver is registered too.
     */
    protected void finishAllActivities() {


        Log.i(TAG, "Закрываю все активности");

        Intent intent = new Intent();
        intent.setAction("receiver_finish_all");
        // LocalBroadcastManager delivers asynchronously on the main thread, so code after this
        // call, such as starting a new screen, still runs before the activities finish.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each instance registers its own receiver as soon as it is created.
        registerFinishReceiver();
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        // super calls onCreate(Bundle), which has registered the receiver already.
        if (finishReceiver == null) {
            registerFinishReceiver();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here pairs with the registration in onCreate, so a destroyed activity can
        // no longer be asked to finish.
        unregisterFinishReceiver();
    }
}
