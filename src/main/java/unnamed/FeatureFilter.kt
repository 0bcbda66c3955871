/*
 * Lets a file picker show only what a feature takes.
 */
package unnamed

import com.fendetro.chuliupdf.module.feature.model.Feature

import java.io.File
import java.io.FileFilter

/** Lets through folders, and files whose extension is one of the feature's formats. */
class FeatureFilter : FileFilter {
    private var feature: Feature? = null

    fun setFeature(feature: Feature?) {
        this.feature = feature
    }

    /**
     * With no feature, only folders pass. "b.JPG" passes a "jpg" format.
     */
    override fun accept(file: File): Boolean =
        file.isDirectory || feature?.fileFormats?.any { it.extension.equals(file.extension, ignoreCase = true) } == true
}
