/*
 * Starts the app. onCreate first stores the package version in AppInfo. It then registers the
 * single xyPDFViewerOpenHandler listener, through which other code starts xyPDFViewerActivity on a
 * path and adds saved paths to the "saved" set in the private "records" preferences. Last, it puts
 * ChannelListFragment over the whole content area. The version and the listener are both set
 * before the list appears, so anything the list triggers can rely on them.
 */
package com.fendetro.chuliupdf

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import androidx.appcompat.app.AppCompatActivity

import com.fendetro.chuliupdf.module.feature.ChannelListFragment
import com.fendetro.xypdfviewer.main.xyPDFViewerActivity
import com.fendetro.xypdfviewer.main.xyPDFViewerOpenHandler

import unnamed.AppInfo

/**
 * The launcher: records the app's version, registers how the viewer is opened and how saved files
 * are recorded, and shows the channel list.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppInfo.instance = AppInfo(packageManager.getPackageInfo(packageName, 0).versionName)
        val records = applicationContext.getSharedPreferences("records", Context.MODE_PRIVATE)
        xyPDFViewerOpenHandler.openListener = object : xyPDFViewerOpenHandler.OpenListener {
            // Callers may be on a network thread, so the viewer is started from the main thread.
            override fun openPDFViewer(context: Context?, path: String, newFile: Boolean) {
                // Without a context nothing is started.
                val intent = Intent(context ?: return, xyPDFViewerActivity::class.java)
                    .putExtra(xyPDFViewerActivity.pathKey, path)
                    .putExtra(xyPDFViewerActivity.newFileKey, newFile)
                Handler(Looper.getMainLooper()).post { context.startActivity(intent) }
            }

            override fun saveRecord(path: String) {
                // The set returned by getStringSet must not be modified, so + builds a new one. A
                // path saved twice is kept once.
                val saved = records.getStringSet("saved", emptySet()).orEmpty() + path
                records.edit().putStringSet("saved", saved).apply()
            }
        }
        if (savedInstanceState == null) {
            // After recreation the fragment manager restores the list itself, so adding it here
            // again would stack a second one.
            supportFragmentManager.beginTransaction().replace(android.R.id.content, ChannelListFragment()).commit()
        }
    }
}
