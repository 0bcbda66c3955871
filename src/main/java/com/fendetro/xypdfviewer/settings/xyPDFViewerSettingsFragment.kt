package com.fendetro.xypdfviewer.settings

import com.fendetro.xypdfviewer.fragment.xyPDFViewerBaseFragment

/** A panel of the viewer that does nothing yet: it shows the plain empty panel. */
class xyPDFViewerSettingsFragment : xyPDFViewerBaseFragment()
