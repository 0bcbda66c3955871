package com.fendetro.xypdfviewer.search

import com.fendetro.xypdfviewer.fragment.xyPDFViewerBaseFragment

/** A panel of the viewer with no job of its own yet: it shows the plain empty panel. */
class xyPDFViewerSearchFragment : xyPDFViewerBaseFragment()
