package com.fendetro.xypdfviewer.readmode

import com.fendetro.xypdfviewer.fragment.xyPDFViewerBaseFragment

/** A panel of the viewer with no job of its own yet: it shows the plain empty panel. */
class xyPDFViewerReadModeFragment : xyPDFViewerBaseFragment()
