/*
 * Provides file helpers: copyFile copies one file, and ZipUtils.unzip unpacks an archive into a
 * folder.
 */
package com.fendetro.xypdfviewer.transform

import java.io.File
import java.util.zip.ZipFile

/** Copies from over to, making to's folder; does nothing when either is null or from is missing. */
fun copyFile(from: File?, to: File?) {
    // copyTo creates the target's folders and replaces an existing target.
    if (from != null && to != null && from.exists()) from.copyTo(to, overwrite = true)
}

class ZipUtils {
    /**
     * Writes every entry of the archive under dir and returns the files written. The password is
     * for encrypted archives, which java.util.zip cannot read; callers pass "".
     */
    fun unzip(zipPath: String, dir: String, password: String): List<File>? {
        val files = mutableListOf<File>()
        ZipFile(zipPath).use { zip ->
            for (entry in zip.entries()) {
                // Entry names are paths relative to dir, so "a/b.jpg" lands in dir/a.
                val target = File(dir, entry.name)
                if (entry.isDirectory) {
                    // Folder entries only create folders and are not returned.
                    target.mkdirs()
                    continue
                }
                // Parents are made even when the archive has no folder entry for them.
                target.parentFile?.mkdirs()
                zip.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
                files.add(target)
            }
        }
        // Files come back in archive order.
        return files
    }
}
