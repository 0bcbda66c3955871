/*
 * Lets the user draw on a picture file and save it in place. startForResult puts a DoodleParams in
 * the "params" extra. onCreate decodes the image into a mutable bitmap, builds the paint from the
 * params, and lays out a DoodleView above a save button. The view draws touches straight into that
 * same bitmap through its own Canvas. So the save button only has to compress that bitmap back
 * over the file.
 */
package com.fendetro.doodle

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.fendetro.xypdfviewer.R

import java.io.FileOutputStream

/**
 * Shows the image of DoodleParams.imagePath and draws finger strokes on it in its paintColor and
 * paintSize. Save writes the image back and returns RESULT_OK with its path in "key_image_path";
 * back returns RESULT_CANCELED.
 */
class DoodleActivity : AppCompatActivity() {

    companion object {
        fun startForResult(activity: Activity, params: DoodleParams, requestCode: Int) {
            activity.startActivityForResult(Intent(activity, DoodleActivity::class.java).putExtra("params", params), requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val params = intent.getSerializableExtra("params") as DoodleParams
        val path = params.imagePath
        // Decoded bitmaps may be immutable and a Canvas needs a mutable one, so the bitmap is
        // copied.
        val bitmap = BitmapFactory.decodeFile(path)?.copy(Bitmap.Config.ARGB_8888, true)
        // An unset path or an unreadable image finishes at once with no result, so the caller sees
        // RESULT_CANCELED.
        if (path == null || bitmap == null) {
            finish()
            return
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = params.paintColor
            // The stroke is drawn in bitmap pixels, so its width on screen shrinks with the fit
            // scale.
            strokeWidth = params.paintSize.toFloat()
            strokeCap = Paint.Cap.ROUND
        }
        val save = Button(this).apply {
            setText(R.string.save)
            setOnClickListener {
                // The file is rewritten as JPEG at quality 100, whatever its extension.
                FileOutputStream(path).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                setResult(RESULT_OK, Intent().putExtra("key_image_path", path))
                finish()
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(DoodleView(context, bitmap, paint), LinearLayout.LayoutParams(-1, 0, 1f))
            addView(save)
        })
    }

    /** Shows the bitmap fitted to the view and draws each finger move into it as a line. */
    class DoodleView(context: Context, private val bitmap: Bitmap, private val paint: Paint) : View(context) {
        private val canvas = Canvas(bitmap)
        private var lastX = 0f
        private var lastY = 0f
        private val scale: Float
            get() = minOf(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)

        override fun onDraw(canvas: Canvas) {
            canvas.scale(scale, scale)
            canvas.drawBitmap(bitmap, 0f, 0f, null)
        }

        override fun onTouchEvent(event: MotionEvent): Boolean {
            val x = event.x / scale
            val y = event.y / scale
            // A down only sets the start point. Each later move, and the up, draws a line from the
            // last point to the new one.
            if (event.actionMasked != MotionEvent.ACTION_DOWN) canvas.drawLine(lastX, lastY, x, y, paint)
            lastX = x
            lastY = y
            invalidate()
            return true
        }
    }
}
