// Stand-in for the pdfium renderer's size type (see PdfiumCore.kt).
package com.shockwave.pdfium.util

class Size(val width: Int, val height: Int)
