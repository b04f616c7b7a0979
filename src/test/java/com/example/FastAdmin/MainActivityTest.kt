/*
 * Drives MainActivity under Robolectric by seeding the "AdminPrefs" shared preferences, building
 * the activity, then reading and clicking the AlertDialogs it shows. Helpers find a dialog by its
 * title, gather its TextViews, tap by visible text and idle the main looper after each click, so
 * any dialog opened in response is showing before the next assertion. Each test checks both the
 * screen (manager rows, dialog titles and messages, WebView URLs) and what was stored under
 * SavedDomains and TargetDomain. Every test begins with launch, which writes the preferences
 * before the activity is built.
 */
package com.example.FastAdmin

import android.app.AlertDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so each read fetches the preferences again and sees every commit made since.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("AdminPrefs", Context.MODE_PRIVATE)
    /**
     * A missing set reads as empty, so a launch with no boards compares equal to an empty set.
     */
    private val saved get() = prefs.getStringSet("SavedDomains", emptySet())
    /**
     * Null when no board is active.
     */
    private val target get() = prefs.getString("TargetDomain", null)

    /**
     * commit is synchronous, so the values are stored before setup runs; passing a null active
     * board through putString removes TargetDomain.
     */
    private fun launch(vararg boards: String, active: String? = null): ActivityController<MainActivity> {
        prefs.edit().putStringSet("SavedDomains", boards.toSet()).putString("TargetDomain", active).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Fails unless the newest dialog is still showing and has this title, so each step proves
     * which dialog is in front.
     */
    private fun dialog(title: String): AlertDialog {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(dialog.isShowing)
        assertEquals(title, shadowOf(dialog).title)
        return dialog
    }

    /**
     * Depth-first in child order, so texts come out in layout order; buttons count because they
     * are TextViews, and other views add nothing.
     */
    private fun textViews(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        else -> emptyList()
    }

    // The manager's texts less its last two, the ADD NEW and DELETE buttons; no older manager may show beside it.
    private fun managerRows(): List<String> {
        assertEquals(1, ShadowDialog.getShownDialogs().count { it.isShowing })
        return textViews(shadowOf(dialog("Manage Admin Boards")).view).map { it.text.toString() }.dropLast(2)
    }

    /**
     * first throws when no text matches, which fails the test at the step that expected it.
     */
    private fun find(view: View, text: String) = textViews(view).first { it.text.toString() == text }

    /**
     * Clicks the TextView itself when it has a listener, otherwise its parent, for rows whose
     * listener sits on a wrapping view.
     */
    private fun tap(text: String) {
        val view = find(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view, text)
        (if (view.hasOnClickListeners()) view else view.parent as View).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * which is one of the AlertDialog.BUTTON_ constants; idling afterwards lets any dialog
     * reopened by the click appear.
     */
    private fun press(dialog: AlertDialog, which: Int) {
        dialog.getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The typed text goes into the EditText that is the first child of the dialog's view; pass
     * BUTTON_NEGATIVE to cancel.
     */
    private fun addBoard(typed: String, which: Int = AlertDialog.BUTTON_POSITIVE) {
        tap("ADD NEW")
        val dialog = dialog("Add New Domain")
        ((shadowOf(dialog).view as ViewGroup).getChildAt(0) as EditText).setText(typed)
        press(dialog, which)
    }

    private fun webView(controller: ActivityController<MainActivity>) =
        controller.get().findViewById<WebView>(R.id.webview)

    @Test
    fun startShowsTheEmptyManagerAndExitFinishes() {
        val controller = launch()
        val manager = dialog("Manage Admin Boards")
        assertEquals("Tap to select a board:", shadowOf(manager).message)
        assertFalse(shadowOf(manager).isCancelable)
        // With nothing saved, the manager shows one placeholder text as its only row.
        assertEquals(listOf("No domains saved. Tap ADD NEW below."), managerRows())
        assertFalse(find(shadowOf(manager).view, "DELETE").isEnabled)
        // The manager's negative button exits the app.
        press(manager, AlertDialog.BUTTON_NEGATIVE)
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun addStoresTheTrimmedBoardAndReopensTheManager() {
        launch()
        // Spaces on both ends are dropped, so "  admin.example.com/panel " is stored as
        // "admin.example.com/panel".
        addBoard("  admin.example.com/panel ")
        assertEquals(setOf("admin.example.com/panel"), saved)
        assertEquals(listOf("admin.example.com/panel"), managerRows())
    }

    @Test
    fun addDropsBlankAndDuplicateInputAndCancelSavesNothing() {
        launch("admin.example.com")
        // Spaces only, an exact duplicate of a saved board, and a cancelled new name each leave
        // the set unchanged.
        addBoard("   ")
        addBoard("admin.example.com")
        addBoard("other.example.com", AlertDialog.BUTTON_NEGATIVE)
        assertEquals(setOf("admin.example.com"), saved)
        assertEquals(listOf("admin.example.com"), managerRows())
    }

    @Test
    fun tappingARowOpensTheBoardOverHttps() {
        val controller = launch("admin.example.com/panel")
        tap("admin.example.com/panel")
        assertEquals("admin.example.com/panel", target)
        val webView = webView(controller)
        assertEquals("https://admin.example.com/panel", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(webView.settings.domStorageEnabled)
    }

    @Test
    fun anAddressWithHttpLoadsAsItIs() {
        val controller = launch("http://intranet.example.com", active = "http://intranet.example.com")
        assertEquals("http://intranet.example.com", shadowOf(webView(controller)).lastLoadedUrl)
    }

    /**
     * Records what the WebView client does with the request; credentials stays null until proceed
     * is called.
     */
    private class RecordingHandler : HttpAuthHandler() {
        var credentials: Pair<String?, String?>? = null
        var cancelled = false
        override fun proceed(username: String?, password: String?) { credentials = username to password }
        override fun cancel() { cancelled = true }
    }

    private fun askForCredentials(): Pair<RecordingHandler, AlertDialog> {
        val webView = webView(launch("admin.example.com", active = "admin.example.com"))
        val handler = RecordingHandler()
        // Calls the client's auth callback directly with a host and a realm, as a page requiring
        // HTTP authentication would.
        shadowOf(webView).webViewClient.onReceivedHttpAuthRequest(webView, handler, "admin.example.com", "Staff")
        return handler to dialog("Authentication Required")
    }

    @Test
    fun signInHandsTheCredentialsOnAsTyped() {
        val (handler, dialog) = askForCredentials()
        // The message names the realm first, then the host.
        assertEquals("Please enter credentials for Staff on admin.example.com", shadowOf(dialog).message)
        assertFalse(shadowOf(dialog).isCancelable)
        val fields = shadowOf(dialog).view as ViewGroup
        (fields.getChildAt(0) as EditText).setText(" root")
        (fields.getChildAt(1) as EditText).setText("s3cret ")
        press(dialog, AlertDialog.BUTTON_POSITIVE)
        // Leading and trailing spaces are kept, unlike board names on add.
        assertEquals(" root" to "s3cret ", handler.credentials)
        assertFalse(handler.cancelled)
    }

    @Test
    fun signInCancelCancelsTheRequest() {
        val (handler, dialog) = askForCredentials()
        press(dialog, AlertDialog.BUTTON_NEGATIVE)
        assertTrue(handler.cancelled)
        assertNull(handler.credentials)
    }

    /**
     * Chooses the item by its label's position in the list.
     */
    private fun deleteBoard(board: String) {
        tap("DELETE")
        val list = dialog("Select Domain to DELETE")
        shadowOf(list).clickOnItem(shadowOf(list).items.indexOf(board))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun deleteRemovesTheChosenBoard() {
        launch("a.example.com", "b.example.com")
        deleteBoard("a.example.com")
        assertEquals(setOf("b.example.com"), saved)
        assertEquals(listOf("b.example.com"), managerRows())
    }

    @Test
    fun deletingTheActiveBoardClearsIt() {
        launch("a.example.com", "b.example.com")
        // The manager is open when the board becomes active, as when a row was tapped.
        prefs.edit().putString("TargetDomain", "a.example.com").commit()
        deleteBoard("a.example.com")
        // The active board is cleared along with the deleted entry.
        assertNull(target)
    }

    @Test
    fun deleteCancelDeletesNothing() {
        launch("a.example.com")
        tap("DELETE")
        press(dialog("Select Domain to DELETE"), AlertDialog.BUTTON_NEGATIVE)
        assertEquals(setOf("a.example.com"), saved)
        assertEquals(listOf("a.example.com"), managerRows())
    }

    @Test
    fun backWithoutPageHistoryLeavesTheBoardForTheManager() {
        val controller = launch("admin.example.com", active = "admin.example.com")
        // With no page to go back to, back clears the active board and reopens the manager instead
        // of finishing.
        controller.get().onBackPressed()
        assertNull(target)
        assertEquals(listOf("admin.example.com"), managerRows())
        assertFalse(controller.get().isFinishing)
    }

    @Test
    fun backWithPageHistoryGoesBackOnePage() {
        val controller = launch("admin.example.com", active = "admin.example.com")
        val webView = webView(controller)
        // The board's page, then a page the user went on to.
        shadowOf(webView).pushEntryToHistory("https://admin.example.com")
        shadowOf(webView).pushEntryToHistory("https://admin.example.com/users")
        controller.get().onBackPressed()
        // Exactly one step back, leaving the board still active.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertEquals("https://admin.example.com", webView.url)
        assertEquals("admin.example.com", target)
    }

    @Test
    fun backWithNoActiveBoardFinishes() {
        val controller = launch()
        // With no active board, back closes the app.
        controller.get().onBackPressed()
        assertTrue(controller.get().isFinishing)
    }
}
