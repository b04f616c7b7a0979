/*
 * Starts MainActivity once and prints the newest AlertDialog: its title after "== ", its message,
 * every text in its view, then each visible dialog button in brackets.
 */
package com.example.FastAdmin

import android.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * The app's start, not a test: Robolectric stands in for the device and starts MainActivity as the
 * launcher does, then this prints what the screen shows. Surefire leaves it out of the test run;
 * README.md gives the command that runs it.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // println returns Unit, so the elvis both reports the missing dialog and returns early.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() ?: return println("No dialog is open.")
        val shadow = shadowOf(dialog)
        println("== ${shadow.title}")
        println(shadow.message)
        printTexts(shadow.view)
        // Buttons print in positive, neutral, negative order; absent or hidden ones are skipped.
        for (which in listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE)) {
            dialog.getButton(which)?.takeIf { it.visibility == View.VISIBLE }?.let { println("[${it.text}]") }
        }
    }

    /**
     * Button is tested before TextView because every Button is a TextView; disabled buttons are
     * marked, and null or other views print nothing.
     */
    private fun printTexts(view: View?) {
        when (view) {
            is Button -> println("[${view.text}]" + if (view.isEnabled) "" else " (disabled)")
            is TextView -> println(view.text)
            is ViewGroup -> for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
        }
    }
}
