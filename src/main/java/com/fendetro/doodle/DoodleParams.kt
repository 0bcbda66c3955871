/*
 * DoodleParams is Serializable so startForResult can put it in the intent. paintSize is the stroke
 * width in image pixels.
 */
package com.fendetro.doodle

import java.io.Serializable

/** What DoodleActivity opens with: the image, the paint size and colour; T1 and Z1 are the caller's flags. */
class DoodleParams : Serializable {
    var T1: Boolean = false
    var Z1: Boolean = false
    var imagePath: String? = null
    var paintSize: Int = 0
    var paintColor: Int = 0
}
