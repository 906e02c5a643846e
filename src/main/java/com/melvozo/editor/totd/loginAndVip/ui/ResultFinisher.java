/*
 * Finishes the activity it was given when the launched screen reports RESULT_OK; any other result,
 * such as a cancel, leaves that activity open.
 */
package com.melvozo.editor.totd.loginAndVip.ui;

import android.app.Activity;
import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

final class ResultFinisher<O> implements ActivityResultCallback<ActivityResult> {
    final ComponentActivity activity;

    ResultFinisher(ComponentActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(ActivityResult it) {
        if (it.getResultCode() == Activity.RESULT_OK) {
            activity.finish();
        }
    }
}
