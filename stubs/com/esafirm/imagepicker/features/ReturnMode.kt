// Stand-in for the esafirm image picker library (not served): when the picker returns its result.
package com.esafirm.imagepicker.features

enum class ReturnMode { NONE, ALL, CAMERA_ONLY, GALLERY_ONLY }
