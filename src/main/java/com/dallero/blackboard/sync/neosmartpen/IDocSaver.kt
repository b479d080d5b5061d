/*
 * Host callbacks for saving: it receives the document to save and supplies line width defaults,
 * assets and app version.
 */
package com.dallero.blackboard.sync.neosmartpen

import android.content.res.AssetManager
import com.dallero.blackboard.sync.rendering.LineWidthSettings

interface IDocSaver {
    fun onSaveDoc(toSave: SaveDocument)
    val lineWidthDefaults: LineWidthSettings
    fun getAssets(): AssetManager
    val versionCode: Int
    val versionName: String
}
