/*
 * Bundles the inputs for saving an image-editor result: the original, enhanced and drawing
 * bitmaps, the ink with its optional path, the file name prefix, the format, the line width and an
 * ink-only flag.
 */
package com.dallero.blackboard.utilities

import android.content.Context
import android.graphics.Bitmap

import com.dallero.blackboard.activities.ImageEditorActivity
import com.dallero.blackboard.sync.inking.IMutableInk
import com.dallero.blackboard.sync.rendering.LineWidthSettings

data class SaveArgs(
	val context: Context,
	val saveFormat: ImageEditorActivity.ImageFormat,
	val originalBitmap: Bitmap,
	val enhancedBitmap: Bitmap,
	val drawingBitmap: Bitmap,
	val drawingInk: IMutableInk,
	val inkPath: String?,
	val filePreName: String,
	val lineWidth: LineWidthSettings,
	val isOnlyInk: Boolean
)
