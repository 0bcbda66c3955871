package com.fendetro.doodle

import java.io.Serializable

/** What DoodleActivity opens with: N1 the image path, V1 the paint size, Y1 the paint colour; T1 and Z1 are the caller's flags. */
class DoodleParams : Serializable {
    var T1: Boolean = false
    var Z1: Boolean = false
    var N1: String? = null
    var V1: Int = 0
    var Y1: Int = 0
}
