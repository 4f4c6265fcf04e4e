package com.brivafen.mobile

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host: the stand-ins run, Robolectric launches MainActivity as the system
 * would, and the first screen is drawn to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : AppHarness() {
    @Test
    fun start() {
        launch()
        awaitText("Refresh computers")
        WindowShot.save(WindowShot.capture(activity), "target/start.png")
    }
}
