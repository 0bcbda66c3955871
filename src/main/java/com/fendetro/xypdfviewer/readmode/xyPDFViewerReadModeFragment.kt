package com.fendetro.xypdfviewer.readmode

import com.fendetro.xypdfviewer.fragment.xyPDFViewerBaseFragment

/** A panel of the viewer that does nothing yet: it shows the plain empty panel. */
class xyPDFViewerReadModeFragment : xyPDFViewerBaseFragment()
