package com.fendetro.xypdfviewer.book_mark.editor

import com.fendetro.xypdfviewer.fragment.xyPDFViewerBaseFragment

/** A panel of the viewer with no job of its own yet: it shows the plain empty panel. */
class xyPDFViewerBookMarkEditorFragment : xyPDFViewerBaseFragment()
