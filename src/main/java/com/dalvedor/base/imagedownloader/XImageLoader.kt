/*
 * Downloads an image through Glide into a local file and reports that file's absolute path to the
 * success callback, or a fixed code and message to the failure callback.
 */
package com.dalvedor.base.imagedownloader

import android.graphics.drawable.Drawable
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.dalvedor.base.util.AppConfig
import java.io.File

object XImageLoader {

    fun downloadImage(
        imageUrl: String?,
        successCallback: (String) -> Unit,
        failureCallback: (Int, String) -> Unit
    ) {
        Glide.with(AppConfig.requireApplicationContext())
            .asFile()
            .load(imageUrl)
            .into(object : CustomTarget<File>() {
                override fun onResourceReady(resource: File, transition: Transition<in File>?) {
                    successCallback(resource.absolutePath)
                }

                // Only the path string is handed out, so nothing is held here that needs releasing
                // when the target is cleared.
                override fun onLoadCleared(placeholder: Drawable?) {}

                override fun onLoadFailed(errorDrawable: Drawable?) {
                    // -1 is the only failure code used, and Glide's error detail is not passed on.
                    failureCallback(-1, "load image failed.")
                }
            })
    }
}
