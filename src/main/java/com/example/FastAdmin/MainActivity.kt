/*
 * Keeps a set of saved admin board addresses and one active address in SharedPreferences, and
 * loads the active one in a WebView. When no active address is stored, a manager dialog opens; its
 * add and delete dialogs always lead back to a refreshed manager. Picking an entry stores it as
 * active and recreates the activity, so onCreate loads it. HTTP auth challenges from the page are
 * answered through a credentials dialog. Back walks the WebView history first, then clears the
 * active address and reopens the manager, and otherwise falls back to the default behaviour.
 */
package com.example.FastAdmin

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    /**
     * Stays null until setupWebView runs, so onBackPressed must use null-safe calls when the
     * manager was shown instead.
     */
    private var myWebView: WebView? = null
    /**
     * Assigned first thing in onCreate; every dialog reads it, so none of them may be shown before
     * that point.
     */
    private lateinit var sharedPrefs: SharedPreferences
    // The manager on screen, dismissed when a refreshed one replaces it.
    private var managerDialog: AlertDialog? = null

    // --- Color Palette ---
    private val COLOR_BG = 0xFF1A1B26.toInt()
    private val COLOR_CARD = 0xFF24283B.toInt()
    private val COLOR_PRIMARY_TEXT = 0xFFC0CAF5.toInt()
    private val COLOR_ACCENT = 0xFF7AA2F7.toInt() // Accent color
    private val COLOR_ERROR = 0xFFF7768E.toInt() // Red
    private val COLOR_BORDER_DARK = 0xFF3A3C4D.toInt()

    // --- Constants ---
    private val PREFS_NAME = "AdminPrefs"
    /**
     * Holds only the active entry. It is separate from the saved set, so clearing it leaves the
     * saved list untouched.
     */
    private val DOMAIN_KEY = "TargetDomain"
    private val DOMAIN_LIST_KEY = "SavedDomains" // Key for the StringSet to store all domains

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // 1. Initialize SharedPreferences
        sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // 2. Check if a domain is already saved
        val savedDomain = sharedPrefs.getString(DOMAIN_KEY, null)

        // Null and empty both lead to the manager, so removing the key (as delete and back do)
        // sends the next onCreate to the list.
        if (savedDomain.isNullOrEmpty()) {
            showDomainManagerDialog()
        } else {
            setupWebView(savedDomain)
        }
    }

    // --- WebView Setup ---
    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView(baseUrl: String) {
        val webview = findViewById<WebView>(R.id.webview)
        myWebView = webview

        // Pages in the admin board get scripts and DOM storage, which single-page panels commonly
        // need.
        webview.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
        }

        // Only the HTTP auth callback is overridden. Because a WebViewClient is set, link
        // navigation stays inside this WebView instead of opening a browser.
        webview.webViewClient = object : WebViewClient() {
            override fun onReceivedHttpAuthRequest(
                view: WebView?,
                handler: HttpAuthHandler?,
                host: String?,
                realm: String?
            ) {
                if (handler != null) {
                    showHttpAuthDialog(handler, host, realm)
                }
            }
        }

        val urlToLoad = if (baseUrl.startsWith("http")) baseUrl else "https://$baseUrl"
        webview.loadUrl(urlToLoad)
    }

    // --- Domain Management Handlers ---

    private fun showDomainManagerDialog() {
        // Fetch the list of all saved domains
        val savedDomainsSet = sharedPrefs.getStringSet(DOMAIN_LIST_KEY, HashSet<String>())
        // The stored set may come back as null, which is mapped to an empty list. The list follows
        // the set's iteration order, so entries are not sorted.
        val savedDomains = savedDomainsSet?.toList() ?: emptyList()
        val currentDomain = sharedPrefs.getString(DOMAIN_KEY, null)

        val managerLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(20), dpToPx(10), dpToPx(20), dpToPx(10))
        }

        // Display message above buttons
        if (savedDomains.isEmpty()) {
            managerLayout.addView(TextView(this).apply {
                text = "No domains saved. Tap ADD NEW below."
                setTextColor(COLOR_PRIMARY_TEXT)
                setPadding(0, dpToPx(15), 0, dpToPx(15))
            })
        } else {
            // Display saved domains as a clickable list
            savedDomains.forEach { domain ->
                val isSelected = (domain == currentDomain)
                // Each row is highlighted when it equals the active key, so at most one row shows
                // as selected.
                val domainItem = createDomainListItem(domain, isSelected)
                managerLayout.addView(domainItem)
            }
        }

        // Add ADD NEW and DELETE Buttons below the instruction/list
        val buttonsLayout = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, dpToPx(20), 0, 0)
        }

        // ADD NEW Button
        val addButton = createStyledButton("ADD NEW", COLOR_ACCENT, COLOR_BG).apply {
            // The add dialog receives the list as it was when this manager was built; it checks
            // for duplicates and writes against that snapshot.
            setOnClickListener {
                // Pass the existing list of domains to prevent duplicates
                showAddDomainDialog(savedDomains.toSet())
            }
        }
        val addParams = LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
        ).apply {
            rightMargin = dpToPx(10)
        }
        buttonsLayout.addView(addButton, addParams)

        // DELETE Button
        val deleteButton = createStyledButton("DELETE", COLOR_ERROR, COLOR_BG).apply {
            // Disabled on an empty list, which makes the empty check in showDeleteDomainDialog a
            // fallback only.
            isEnabled = savedDomains.isNotEmpty()
            setOnClickListener {
                showDeleteDomainDialog(savedDomains)
            }
        }
        val deleteParams = LinearLayout.LayoutParams(
            0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f
        )
        buttonsLayout.addView(deleteButton, deleteParams)

        managerLayout.addView(buttonsLayout)

        // Show the Dialog
        val dialogBuilder = AlertDialog.Builder(this, R.style.Theme_App_DarkDialog)
        // Not cancelable, so back or an outside tap cannot close it. EXIT finishes the activity.
        // The in-layout buttons open another dialog on top and leave this one showing.
        dialogBuilder.setTitle("Manage Admin Boards")
            .setMessage("Tap to select a board:")
            .setView(managerLayout)
            .setNegativeButton("EXIT") { _, _ ->
                finish()
            }
            .setCancelable(false)

        // Removes the manager left underneath when an add or delete dialog reopens it, so managers
        // do not stack up.
        managerDialog?.dismiss()
        managerDialog = dialogBuilder.show()
    }

    /**
     * Builds the flat buttons used in the manager row. The background colour replaces the default
     * button drawable.
     */
    private fun createStyledButton(text: String, bgColor: Int, textColor: Int): Button {
        return Button(this).apply {
            this.text = text
            setBackgroundColor(bgColor)
            setTextColor(textColor)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            setPadding(dpToPx(15), dpToPx(10), dpToPx(15), dpToPx(10))
            // Elevation takes pixels, so 4dp is converted first; on a density of 2.0 it becomes
            // 8px.
            elevation = dpToPx(4).toFloat()
        }
    }

    /**
     * Builds one tappable row per saved address. The row's colours depend on whether it is the
     * active one.
     */
    private fun createDomainListItem(domain: String, isSelected: Boolean): View {
        return LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(dpToPx(15), dpToPx(15), dpToPx(15), dpToPx(15))
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dpToPx(10)
            }

            // Set a background to indicate selection state and provide a clickable area
            background = GradientDrawable().apply {
                // Use a subtle highlight for the currently selected domain
                setColor(if (isSelected) COLOR_ACCENT else COLOR_CARD)
                cornerRadius = dpToPx(8).toFloat()
            }

            // Tapping the item makes it the active domain
            setOnClickListener {
                // Set the domain and reload the activity
                sharedPrefs.edit().putString(DOMAIN_KEY, domain).apply()
                // recreate runs onCreate again. apply() updates the in-memory preferences at once,
                // so the new onCreate reads this domain and calls setupWebView.
                recreate()
            }

            val textView = TextView(this@MainActivity).apply {
                text = domain
                // Text colour is inverted on the accent background to keep contrast.
                setTextColor(if (isSelected) COLOR_BG else COLOR_PRIMARY_TEXT)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                gravity = Gravity.CENTER_VERTICAL
            }
            addView(textView, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ))
        }
    }

    // --- Dialog to input a single new domain ---
    private fun showAddDomainDialog(existingDomains: Set<String>) {
        val domainInput = EditText(this).apply {
            hint = "e.g., admin.board.com/panel"
            setTextColor(COLOR_PRIMARY_TEXT)
            setHintTextColor(Color.GRAY)
            setPadding(dpToPx(15), dpToPx(15), dpToPx(15), dpToPx(15))
            background = GradientDrawable().apply {
                setColor(COLOR_BG)
                setStroke(dpToPx(1), COLOR_BORDER_DARK)
                cornerRadius = dpToPx(8).toFloat()
            }
        }

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20))
            addView(domainInput, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
        }

        AlertDialog.Builder(this, R.style.Theme_App_DarkDialog)
            .setTitle("Add New Domain")
            .setView(layout)
            .setPositiveButton("Save") { _, _ ->
                val newDomain = domainInput.text.toString().trim()

                // Empty input and duplicates are skipped without a message, and the manager
                // reopens either way. For example, with {"a.com"} saved, typing " a.com " trims to
                // "a.com" and nothing is written. The comparison is case-sensitive, so "A.com"
                // would be added.
                if (newDomain.isNotEmpty() && !existingDomains.contains(newDomain)) {
                    // Writes a new set made of the snapshot plus the new entry, replacing the
                    // whole stored set.
                    val domainSet = existingDomains.toMutableSet()
                    domainSet.add(newDomain)
                    sharedPrefs.edit()
                        .putStringSet(DOMAIN_LIST_KEY, domainSet)
                        .apply()
                }

                // Reopen the manager dialog to show the updated list
                showDomainManagerDialog()
            }
            .setNegativeButton("Cancel") { _, _ ->
                // Go back to the previous list view
                showDomainManagerDialog()
            }
            .show()
    }

    /**
     * Shows the saved addresses as a pick list. Choosing one removes it from the stored set and
     * clears the active key if it matched; every path returns to the manager.
     */
    private fun showDeleteDomainDialog(domainNames: List<String>) {
        if (domainNames.isEmpty()) {
            showDomainManagerDialog()
            return
        }
        val domainsArray = domainNames.toTypedArray()

        AlertDialog.Builder(this, R.style.Theme_App_DarkDialog)
            .setTitle("Select Domain to DELETE")
            .setItems(domainsArray) { dialog, which ->
                // The user selected a domain to delete
                val domainToDelete = domainNames[which]

                // Get the current set, remove the item, and save
                val currentDomains = sharedPrefs.getStringSet(DOMAIN_LIST_KEY, HashSet<String>())?.toMutableSet()
                // The set is read fresh from preferences and copied before removal, so the stored
                // instance is never modified in place.
                if (currentDomains != null) {
                    currentDomains.remove(domainToDelete)
                    sharedPrefs.edit().putStringSet(DOMAIN_LIST_KEY, currentDomains).apply()

                    // If the deleted domain was the currently active one, clear the active domain preference
                    if (sharedPrefs.getString(DOMAIN_KEY, null) == domainToDelete) {
                        // Only the stored key is cleared. A page already loaded in the WebView
                        // stays on screen until the activity is recreated.
                        sharedPrefs.edit().remove(DOMAIN_KEY).apply()
                    }
                }

                dialog.dismiss()
                // Reopening rebuilds the list from preferences, so the deleted entry no longer
                // appears and DELETE is disabled once the set is empty.
                showDomainManagerDialog() // Go back to the refreshed manager dialog
            }
            .setNegativeButton("Cancel") { _, _ ->
                // Go back to the previous manager view
                showDomainManagerDialog()
            }
            .show()
    }

    /**
     * The result is truncated toward zero. For example, 20dp at density 2.625 gives 52.5, which
     * becomes 52px.
     */
    private fun dpToPx(dp: Int): Int {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp.toFloat(),
            resources.displayMetrics
        ).toInt()
    }

    // --- HTTP Auth Handler ---
    private fun showHttpAuthDialog(
        handler: HttpAuthHandler,
        host: String?,
        realm: String?
    ) {
        // Two plain fields are created. Only the password field masks its input.
        val username = EditText(this).apply {
            hint = "Username"
            setTextColor(COLOR_PRIMARY_TEXT)
            setHintTextColor(Color.GRAY)
        }
        val password = EditText(this).apply {
            hint = "Password"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            setTextColor(COLOR_PRIMARY_TEXT)
            setHintTextColor(Color.GRAY)
        }

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(20), dpToPx(10), dpToPx(20), dpToPx(10))
            addView(username, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
            addView(password, LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ))
        }

        AlertDialog.Builder(this, R.style.Theme_App_DarkDialog)
            .setTitle("Authentication Required")
            .setMessage("Please enter credentials for $realm on $host")
            .setView(layout)
            .setPositiveButton("Log In") { _, _ ->
                val user = username.text.toString()
                val pass = password.text.toString()
                // The typed values go to the handler unchanged, including empty strings. Because
                // the dialog cannot be cancelled, the request ends through either proceed or
                // cancel.
                handler.proceed(user, pass)
            }
            .setNegativeButton("Cancel") { _, _ ->
                handler.cancel()
            }
            .setCancelable(false)
            .show()
    }

    // --- Back Button Handler ---
    override fun onBackPressed() {
        // Back is handled in order: page history first, then the active board is dropped and the
        // manager is shown, then the default action.
        if (myWebView?.canGoBack() == true) {
            myWebView?.goBack()
        } else {
            val currentDomain = sharedPrefs.getString(DOMAIN_KEY, null)
            if (!currentDomain.isNullOrEmpty()) {
                // Clear current active domain and reshow the list for selection
                sharedPrefs.edit().remove(DOMAIN_KEY).apply()
                // The layout is inflated again before the manager opens over it.
                setContentView(R.layout.activity_main)
                showDomainManagerDialog()
            } else {
                // Reached only with no page history and no active address. The default back action
                // then closes the activity.
                super.onBackPressed()
            }
        }
    }
}
