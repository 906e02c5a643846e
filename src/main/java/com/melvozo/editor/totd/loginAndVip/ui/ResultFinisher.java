package com.melvozo.editor.totd.loginAndVip.ui;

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
        if (it.getResultCode() == -1) {
            activity.finish();
        }
    }
}
