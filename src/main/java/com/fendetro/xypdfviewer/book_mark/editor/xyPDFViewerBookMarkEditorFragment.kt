package com.fendetro.xypdfviewer.book_mark.editor

import com.fendetro.xypdfviewer.fragment.xyPDFViewerBaseFragment

/** A panel of the viewer that does nothing yet: it shows the plain empty panel. */
class xyPDFViewerBookMarkEditorFragment : xyPDFViewerBaseFragment()
