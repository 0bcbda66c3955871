package com.fendetro.xypdfviewer.settings

import com.fendetro.xypdfviewer.fragment.xyPDFViewerBaseFragment

/** A panel of the viewer with no job of its own yet: it shows the plain empty panel. */
class xyPDFViewerSettingsFragment : xyPDFViewerBaseFragment()
