/*
 * Keeps the PDFView the viewer assigns. It adds no view, so it shows the base panel's empty
 * layout.
 */
package com.fendetro.xypdfviewer.directory

import com.fendetro.xypdfviewer.fragment.xyPDFViewerBaseFragment
import com.github.barteksc.pdfviewer.PDFView

/** The table-of-contents panel; the viewer hands it pdfView. */
class xyPDFViewerDirectoryFragment : xyPDFViewerBaseFragment() {
    var pdfView: PDFView? = null
}
