// Stand-in for the esafirm image picker library (not served): one picked image, its content URI
// and its file name.
package com.esafirm.imagepicker.model

import android.net.Uri

data class Image(val uri: Uri, val name: String)
