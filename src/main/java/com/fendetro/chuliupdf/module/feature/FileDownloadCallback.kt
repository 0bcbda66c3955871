/*
 * Saves a finished download into a cache file named with a random UUID and the URL's extension,
 * then places it in the download folder. A non-zip file is copied as one file, and a zip is
 * checked and then unpacked. onResponse does all the work on OkHttp's callback thread and reports
 * once at the end, with either the list of local files or a failure message. onFailure reports the
 * request error.
 */
package com.fendetro.chuliupdf.module.feature

import com.fendetro.xypdfviewer.transform.ZipUtils
import com.fendetro.xypdfviewer.transform.copyFile

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.zip.ZipFile

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import okhttp3.ResponseBody

class FileDownloadCallback(private val callback: ((isSuccess: Boolean, files: List<File>?, message: String) -> Unit)?) : Callback {
    /**
     * Rejects the whole archive if any entry resolves outside destDir: an entry ../x.pdf lands in
     * destDir's parent and throws, which onResponse turns into a failure. Comparing against base
     * plus a separator keeps a sibling such as Download2 from passing as inside Download.
     */
    private fun checkZipEntries(zipFile: File, destDir: File) {
        val base = destDir.canonicalFile
        ZipFile(zipFile).use { zip ->
            for (entry in zip.entries().asSequence()) {
                val target = File(base, entry.name).canonicalFile
                if (target != base && !target.path.startsWith(base.path + File.separator)) {
                    throw IOException("Invalid zip entry: ${entry.name}")
                }
            }
        }
    }
    override fun onFailure(call: Call, e: IOException) {
        callback?.invoke(false, null, "请求错误，请联系管理员反馈")
    }

    override fun onResponse(call: Call, response: Response) {
        var len: Int
        var inputstream: InputStream? = null
        var fileOutputStream: FileOutputStream? = null
        val buf = ByteArray(2048)

        val uuid = UUID.randomUUID().toString()
        // The extension is the text after the last dot of the URL's last path segment: out.zip
        // gives zip, and a segment without a dot is used whole.
        val fileExtension = response.request.url.pathSegments.last().split(".").last()
        val fileName = "$uuid.$fileExtension"

        val cachePath = File("/sdcard/ChuLiu/cache/files")
        if (!cachePath.exists()) {
            cachePath.mkdirs()
        }
        val cacheFile = File(cachePath, fileName)

        val files = mutableListOf<File>()
        var isSuccess = false
        try {
            val body: ResponseBody? = response.body
            // An error status carries an error page, not the file: it is reported as a failure.
            if (!response.isSuccessful) {
                body?.close()
                throw IOException("HTTP ${response.code}")
            }
            // Any body is streamed into the cache file, also one of unknown length (-1, as with
            // chunked transfer).
            if (body != null) {
                inputstream = body.byteStream()
                fileOutputStream = FileOutputStream(cacheFile)
                len = 0

                // read returns -1 only at the end of the stream. Each chunk of up to 2048 bytes is
                // written, and the end of the stream flushes the file.
                while (true) {
                    if (inputstream != null) {
                        len = inputstream.read(buf)
                    }
                    if (len != -1) {
                        fileOutputStream.write(buf, 0, len)
                    }
                    if (len == -1) {
                        fileOutputStream.flush()
                        break
                    }
                }
            }

            val targetPath = File("/sdcard/ChuLiu/Download")
            if (!targetPath.exists()) targetPath.mkdirs()
            // A non-zip result becomes one file in Download with the cache file's name; a zip
            // yields every file that unzip reports.
            if (cacheFile.extension != "zip") {
                val targetFile = File("/sdcard/ChuLiu/Download/$fileName")
                copyFile(cacheFile, targetFile)
                files.add(targetFile)
            }
            else {
                // The entries are checked before unzip runs, so a rejected archive writes nothing
                // to Download.
                checkZipEntries(cacheFile, targetPath)
                val outputFileNames = ZipUtils().unzip(cacheFile.absolutePath,"/sdcard/ChuLiu/Download", "")
                files.addAll(outputFileNames!!)
            }
            // Set only after the file or the unpacked files are in place; any IOException above
            // leaves it false.
            isSuccess = true
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            // the result is reported only after both streams have been closed
            try {
                inputstream?.close()
                fileOutputStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
                // A failed close turns an otherwise successful download into a failure.
                isSuccess = false
            } finally {
                if (isSuccess) {
                    callback?.invoke(true, files, "转换成功")
                } else {
                    callback?.invoke(false, null, "文件读取出错")
                }
            }
        }
    }
}
