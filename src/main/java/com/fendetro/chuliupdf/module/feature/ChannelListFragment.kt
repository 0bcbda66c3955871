/*
 * Lists feature channels in sections, lets the user pick files for a feature, uploads them for
 * conversion and opens the converted result. onCreateView connects the view model's load-finished
 * callback, which rebuilds the section adapter, and then starts the first load. A feature click
 * stores currentFeature and opens a file picker with request code 10401. onActivityResult then
 * passes the picked paths to loadFeature. loadFeature shows the progress bar and calls
 * uploadFiles, which posts the files and hands the returned download URL to downloadPDFResult; its
 * FileDownloadCallback reports local files back, and loadFeature opens them according to the
 * target format.
 */
package com.fendetro.chuliupdf.module.feature

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.fendetro.chuliupdf.R
import com.fendetro.chuliupdf.module.feature.model.Feature
import com.fendetro.xypdfviewer.main.xyPDFViewerOpenHandler
import com.fendetro.xypdfviewer.transform.xyPDFViewerPhotosActivity
import com.fendetro.xypdfviewer.transform.xyResponseObject
import com.github.ybq.android.spinkit.SpinKitView
import com.google.gson.Gson
import com.scwang.smart.refresh.layout.SmartRefreshLayout

import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.Response

import unnamed.AdManager
import unnamed.AdViewFactory
import unnamed.AppInfo
import unnamed.ChannelListViewModel
import unnamed.FeatureFilter
import unnamed.FilePicker
import unnamed.LoadingSection
import unnamed.RefreshListener
import unnamed.Refreshable
import unnamed.SectionAdapter

/**
 * The fragment is the click listener passed to each LoadingSection it builds, so clicks on a
 * section's items come back through onFeatureClick.
 */
class ChannelListFragment : Fragment(), LoadingSection.OnFeatureClickListener {

    private var viewModel: ChannelListViewModel? = null
    private var recyclerView: RecyclerView? = null
    var rootView: View? = null
    var emptyImage: ImageView? = null
    var emptyText: TextView? = null
    var progressBar: SpinKitView? = null
    /**
     * Set on a click and again in loadFeature. onActivityResult needs it non-null, and the upload
     * callback reads it to choose how to open the result.
     */
    var currentFeature: Feature? = null

    /**
     * Replaced by a new instance in onCreateView before any section is added.
     */
    private var adapter: SectionAdapter? = SectionAdapter()

    override fun onFeatureClick(section: LoadingSection, position: Int) {
        // A visible progress bar means a conversion is running, so the click is dropped; a null
        // bar means onCreateView has not assigned it yet.
        if (progressBar == null || progressBar?.visibility == View.VISIBLE) return
        // A position past the section's feature list would make the indexing below throw, so it is
        // ignored.
        if (position >= section.features.size) return
        currentFeature = section.features[position]
        val filter = FeatureFilter()
        filter.setFeature(currentFeature)

        // A feature marked multiple lets the picker return several files; otherwise singleChoice
        // limits it to one. Both branches use request code 10401.
        if (currentFeature?.isMultiple == true) {
            FilePicker.from(this).apply {
                setFilter(filter)
                forResult(10401)
            }
        }
        else {
            FilePicker.from(this).apply {
                setFilter(filter)
                singleChoice()
                forResult(10401)
            }
        }
    }

    @SuppressLint("DefaultLocale")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Neither the request code nor the result code is checked: any non-null data with a
        // feature chosen starts loadFeature, and the paths come from FilePicker.selectedPaths, not
        // from the intent.
        if (data != null && currentFeature != null) {
            val paths = FilePicker.selectedPaths
            loadFeature(currentFeature, paths)
        }
    }

    /**
     * Fetches url with a version header and 60-second timeouts; FileDownloadCallback saves the
     * body and invokes callback on OkHttp's background thread.
     */
    fun downloadPDFResult(
            url: String?,
            callback: ((isSuccess:Boolean, files:List<File>?, message: String)->Unit)?
    ) {
        val versionName = AppInfo.instance?.versionName
        // A null url or a missing version name builds no request and reports a request error.
        val request = if (url == null || versionName == null) {
            null
        }
        else {
            Request.Builder()
                .url(url)
                .addHeader("version", versionName)
                .build()
        }
        val client = OkHttpClient.Builder()
            .connectTimeout(60L, TimeUnit.SECONDS)
            .writeTimeout(60L, TimeUnit.SECONDS)
            .readTimeout(60L, TimeUnit.SECONDS)
            .build()
        val call = request?.let { client.newCall(it) }
        // With no call, the callback fires at once on the caller's thread instead of later from
        // OkHttp.
        if (call == null) callback?.invoke(false, null, "请求错误，请联系管理员反馈")
        call?.enqueue(FileDownloadCallback(callback))
    }

    fun uploadFiles(
            activity: Activity?,
            feature: Feature?,
            pdfFiles: List<String>,
            callback: ((isSuccess:Boolean, files:List<File>?, message: String)->Unit)?
    ) {
        // 构造url; the host is the setting transcode.host, https://api.example by default
        val url = "${System.getProperty("transcode.host", "https://api.example")}/api/app/transcoding/${feature?.type?.lowercase(Locale.getDefault())}"

        // 构造上传参数
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)
        // Each existing path becomes a part named file, with filename taken from its position in
        // the list. Missing paths are skipped but still use up an index: paths a, b (missing), c
        // are sent as 0.pdf and 2.pdf.
        for (index in pdfFiles.indices) {
            val file = File(pdfFiles[index])
            if (file.exists()) {
                // Every part uses the mime type of the feature's first file format, whatever the
                // file actually holds.
                builder.addFormDataPart(
                    "file",
                    "${index}.pdf",
                    file.asRequestBody(feature?.fileFormats?.first()?.mimeType?.toMediaTypeOrNull()!!)
                )
            }
        }

        val versionName = AppInfo.instance?.versionName
        // Without a version name no request is built, and the callback gets the request error.
        val request = if (versionName == null) {
            null
        }
        else {
            Request.Builder()
                .url(url)
                .post(builder.build())
                .addHeader("version", versionName)
                .build()
        }
        // The timeouts are 200 seconds, longer than the 60 seconds used by downloadPDFResult.
        val client = OkHttpClient.Builder()
            .connectTimeout(200L, TimeUnit.SECONDS)
            .writeTimeout(200L, TimeUnit.SECONDS)
            .readTimeout(200L, TimeUnit.SECONDS)
            .build()
        val call = request?.let { client.newCall(it) }
        if (call == null) callback?.invoke(false, null, "请求错误，请联系管理员反馈")

        call?.enqueue(object: Callback{
            // 失败错误
            override fun onFailure(call: Call, e: IOException) {
                callback?.invoke(false, null, "网络错误，请在网络连接后继续使用该功能")
            }
            // 收到响应结果，下载文件，并返回文件位置
            override fun onResponse(call: Call, response: Response) {
                // Only status 200 continues. The same callback is handed to downloadPDFResult, so
                // loadFeature receives the files from the second request, not from this one.
                if (response.code == 200) {
                    try {
                        // OkHttp's string() reads the whole body and closes it.
                        val responseBody = response.body?.string()
                        val result = Gson().fromJson(responseBody, xyResponseObject::class.java)
                        // A null data field or a JSON parse error reports a request error.
                        if (result?.data != null) {
                            // download_url must be a string inside the data map. Anything else
                            // gives null, which downloadPDFResult reports as a request error.
                            val downloadUrl = (result.data as? Map<*, *>)?.get("download_url") as? String
                            downloadPDFResult(downloadUrl, callback)
                        }
                        else {
                            callback?.invoke(false, null, "请求错误，请联系管理员反馈")
                        }
                    }
                    catch (e: Exception) {
                        // json格式解析失败, or a malformed download_url
                        callback?.invoke(false, null, "请求错误，请联系管理员反馈")
                    }
                }
                else {
                    // The body is never read on this path, so it is closed here to release the
                    // connection.
                    response.close()
                    callback?.invoke(false, null, "请求错误，请联系管理员反馈")
                }
            }
        })
    }

    /**
     * Rounds to the nearest pixel: 10dp at density 2.75 gives 27.5 + 0.5 = 28.0, which is 28; 16dp
     * gives 44.0 + 0.5, which truncates to 44.
     */
    fun dp2px(context: Context, dp: Float): Int {
        val resources = context.resources
        val displayMetrics = resources.displayMetrics
        return (dp * displayMetrics.density + 0.5f).toInt()
    }

    /**
     * Puts the ad view for position into the root RelativeLayout and sets the refresh layout's
     * bottom margin from the ad object's marginBottom. It then pins the ad to the bottom edge
     * across the parent's width.
     */
    fun attachAdView(position: String?, layout: SmartRefreshLayout?) {
        val adView = position?.let { AdViewFactory.createAdView(it, context) }
        val adRelativeLayout = rootView?.findViewById<RelativeLayout>(R.id.dr_feature_list_recycler_layout)

        // A child that already has the new ad's id is removed first, so a repeated call does not
        // leave two of them.
        val adViewContent = adView?.id?.let { adRelativeLayout?.findViewById<View>(it) }
        if (adViewContent != null) {
            adRelativeLayout?.removeView(adViewContent)
        }
        if (adView != null) {
            adRelativeLayout?.addView(adView)
        }

        // adjust margin
        val adObject = AdManager.instance.getAdObject(position)
        val adWrapperLayoutParam = layout?.layoutParams as? RelativeLayout.LayoutParams
        val marginDp = adObject?.marginBottom
        // marginBottom is given in dp and converted to pixels; without it, the layout keeps its
        // current margin.
        if (marginDp != null) {
            adWrapperLayoutParam?.bottomMargin = dp2px(context!!, marginDp.toFloat())
        }
        // Setting layoutParams again makes the refresh layout apply the changed margin.
        layout?.layoutParams = adWrapperLayoutParam

        val adLayoutParams = adView?.layoutParams as? RelativeLayout.LayoutParams
        // Aligning to left, start, right and end together stretches the ad across the parent's
        // width, at its bottom.
        adLayoutParams?.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1)
        adLayoutParams?.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1)
        adLayoutParams?.addRule(RelativeLayout.ALIGN_PARENT_START, 1)
        adLayoutParams?.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1)
        adLayoutParams?.addRule(RelativeLayout.ALIGN_PARENT_END, 1)
        if ((adLayoutParams != null) && (adView != null)) {
            adView.layoutParams = adLayoutParams
        }
    }

    @SuppressLint("InflateParams")
    fun loadFeature(feature: Feature?, files: List<String>) {
        // A visible progress bar means an upload is in progress, so a second request is dropped.
        if (progressBar?.visibility == View.VISIBLE) return
        currentFeature = feature
        progressBar?.visibility = View.VISIBLE
        // This callback runs on OkHttp's background thread, so the toast, the spinner changes and
        // the activity starts below are posted with runOnUiThread.
        uploadFiles(activity, currentFeature, files) { isSuccess, files, message ->
            if (!isSuccess || files?.size == 0 || files == null) {
                activity?.runOnUiThread {
                    progressBar?.visibility = View.GONE
                    Toast.makeText(this.context, message, Toast.LENGTH_LONG).show()
                }
                return@uploadFiles
            }

            if (files != null && files.size > 0) {
                val file = files.first()
                // The target format is the text after the last _to_ in the feature type,
                // lowercased. A type pdf_to_jpg gives jpg, word_to_pdf gives pdf, and a type
                // without _to_ is used whole.
                val format = currentFeature?.type?.split("_to_")?.lastOrNull()?.lowercase(Locale.getDefault())
                if (format == "pdf") {
                    // A PDF result opens only the first file, through the viewer's registered open
                    // listener, and only if one is set.
                    val pdfViewerOpenListener = xyPDFViewerOpenHandler.openListener
                    pdfViewerOpenListener?.openPDFViewer(context, file.path, true)
                }
                else if (format == "jpg" || format == "png") {
                    // An image result passes every returned path, so the photos screen gets all
                    // pages, not just the first.
                    val intent = Intent(this.requireContext(), xyPDFViewerPhotosActivity::class.java).apply {
                        putStringArrayListExtra("filePathList", ArrayList(files.map { it.path }))
                    }
                    activity?.runOnUiThread {
                        requireContext().startActivity(intent)
                    }
                }
                else {
                    val intent = Intent()
                    // A file:// URI may not leave the app, so the viewing app gets a content URI
                    // with read access.
                    val uri: Uri = FileProvider.getUriForFile(this.requireContext(), "${this.requireContext().packageName}.fileprovider", file)
                    intent.action = Intent.ACTION_VIEW
                    intent.setDataAndType(uri, "*/*")
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    activity?.runOnUiThread {
                        requireContext().startActivity(intent)
                    }
                }
            }
            // Reached after each successful result; the spinner is hidden once the opener has been
            // started.
            activity?.runOnUiThread {
                progressBar?.visibility = View.GONE
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layoutManager = LinearLayoutManager(this.activity)
        rootView = inflater.inflate(R.layout.dr_feature_list_recycler_layout, container, false)
        val refreshLayout = rootView?.findViewById<View>(R.id.feature_refresh_recyclerview_layout) as SmartRefreshLayout

        emptyImage = rootView?.findViewById(R.id.empty_image)
        emptyText = rootView?.findViewById(R.id.empty_image_textview)

        // The view model is scoped to this fragment and receives the activity and the empty-state
        // views before the first load.
        viewModel = ViewModelProvider(this).get(ChannelListViewModel::class.java)
        viewModel?.setActivity(this.activity)
        viewModel?.setEmptyImage(emptyImage)
        viewModel?.setEmptyText(emptyText)

        adapter = SectionAdapter()
        // Each finished load rebuilds all sections on the UI thread, one LoadingSection per
        // channel, each holding a copy of that channel's features.
        viewModel?.setLoadDataFinishCallback { _ ->
            activity?.runOnUiThread {
                adapter?.removeAllSections()
                // load new data into load section
                val channels = viewModel?.channels
                if (adapter != null && channels != null) {
                    for (channel in channels) {
                        val item = LoadingSection(channel, channel.features.toMutableList(), this)
                        item.setContext(context)
                        adapter!!.addSection(item)
                    }
                }
                // The recycler view's layout manager and adapter are set again on every finished
                // load.
                recyclerView =  rootView?.findViewById<RecyclerView?>(R.id.dr_recycler_view)?.apply {
                        this.layoutManager = layoutManager
                        this.adapter = this@ChannelListFragment.adapter
                    }

                // The empty image and text are shown through alpha, so they keep their layout
                // space. They appear only when the channel list is empty, not when it is null.
                if (viewModel?.channels?.size == 0) {
                    emptyImage?.alpha = 1f
                    emptyText?.alpha = 1f
                }
                else {
                    emptyImage?.alpha = 0f
                    emptyText?.alpha = 0f
                }
                // Both the refresh and the load-more indicators are stopped, whichever of them
                // started the load.
                refreshLayout.finishRefresh()
                refreshLayout.finishLoadMore()
            }
        }

        refreshLayout.setOnRefreshListener(object : RefreshListener {
            override fun onRefresh(refreshLayout: Refreshable) {
                viewModel?.reloadData(true)
            }
        })
        // progressBar is assigned only after this first load has started; until then,
        // onFeatureClick returns at its null check.
        viewModel?.reloadData(true)
        progressBar = rootView?.findViewById(R.id.spin_kit)
        val autoBannerPosId = "2"
        attachAdView(autoBannerPosId, refreshLayout)

        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
