package com.example.manikandan.ncdexandroid

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/**
 * The start (README): brings the stand-in up, creates the launcher activity under Robolectric on a
 * device with an ANDROID_ID, lets the startup request be answered and prints what the screen shows.
 * Not a test: it asserts nothing, and `mvn test` leaves it out (its name doesn't end in Test).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        AppTestSupport.newDevice(System.getProperty("device", "device-" + System.currentTimeMillis()))
        val activity = AppTestSupport.launch(MainActivity::class.java).get()
        AppTestSupport.waitUntil { ShadowDialog.getLatestDialog()?.isShowing == false }
        println("== ${activity.title} ==")
        show(activity.window.decorView)
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            val text = view.text?.toString().orEmpty().ifEmpty { view.hint?.let { "[$it]" } ?: "" }
            if (text.isNotEmpty()) println("${view.javaClass.simpleName}: $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
