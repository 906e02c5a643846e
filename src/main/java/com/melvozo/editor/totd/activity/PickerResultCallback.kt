/*
 * Turns an activity result into a PickerCallback call. The callback is only reached when the
 * result is OK, has data and carries a non-empty "pickerMedia" list; the "pos" extra, or 0 if it
 * is missing, goes with it. Every other result is ignored.
 */
package com.melvozo.editor.totd.activity

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.melvozo.editor.totd.entity.MediaModel

internal class PickerResultCallback(private val pickerCallback: ImgDetailsActivity.PickerCallback?) :
    ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val data: Intent? = result.data
            if (data != null) {
                val pickedMedia =
                    data.getParcelableArrayListExtra<MediaModel>("pickerMedia")
                val pos = data.getIntExtra("pos", 0)
                if (pickedMedia != null && !pickedMedia.isEmpty()) {

                    // A null pickerCallback means the result is dropped.
                    pickerCallback?.onMediaPicked(pickedMedia, pos)

                }
            }
        }
    }
}
