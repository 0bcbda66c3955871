/*
 * data is typed Any, so readers must check its shape before taking download_url.
 */
package com.fendetro.xypdfviewer.transform

/** The conversion server's answer; data holds download_url. */
class xyResponseObject {
    var data: Any? = null
}
