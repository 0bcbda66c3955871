/*
 * Builds a vertical column of ImageViews inside a ScrollView, one per path. Each file is decoded
 * whole on the main thread.
 */
package com.fendetro.xypdfviewer.transform

import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.appcompat.app.AppCompatActivity

/** Shows every image of the extra "filePathList", one below the other. */
class xyPDFViewerPhotosActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // A missing extra leaves the column empty.
        intent.getStringArrayListExtra("filePathList")?.forEach { path ->
            column.addView(ImageView(this).apply {
                // Keeps each picture's aspect ratio.
                adjustViewBounds = true
                setImageBitmap(BitmapFactory.decodeFile(path))
            })
        }
        setContentView(ScrollView(this).apply { addView(column) })
    }
}
