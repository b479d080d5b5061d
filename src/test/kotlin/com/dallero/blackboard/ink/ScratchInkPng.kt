package com.dallero.blackboard.ink

import android.graphics.Bitmap
import com.dallero.blackboard.sync.rendering.DemoInk
import com.dallero.blackboard.sync.rendering.InkToBitmap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScratchInkPng {
    @Test fun png() {
        val (ink, _) = DemoInk().getDemoInk(RuntimeEnvironment.getApplication().assets)
        File("/tmp/ink/demo.png").outputStream().use { InkToBitmap(ink, true).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
