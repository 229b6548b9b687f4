/*
 * Checks under Robolectric that LaJiActivity, once built through setup (create, start and resume),
 * reports the app's package name and leaves its content frame with no child views.
 */
package com.syveto.fukuang

import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaJiActivityTest {
    @Test
    fun opensWithAnEmptyWindow() {
        val activity = Robolectric.buildActivity(LaJiActivity::class.java).setup().get()
        assertEquals("com.syveto.fukuang", activity.packageName)
        assertEquals(0, activity.findViewById<ViewGroup>(android.R.id.content).childCount)
    }
}
