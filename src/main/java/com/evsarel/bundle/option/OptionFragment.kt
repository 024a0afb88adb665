/*
 * Runs the More tab: it relabels the dashboard's option rows for OPTION_TAB and wires each of the
 * four rows to an action. Night-mode state lives in optionIndex, which indexes modeOptions.
 * onViewCreated seeds it from AppCompatDelegate's current default, and the first row's listener
 * advances it, applies the mode and stores the mode's label with Paper under the key MODE. The
 * other rows start other apps through Intents: a privacy policy page, a feedback email and a
 * Telegram chat.
 */
package com.evsarel.bundle.option

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.evsarel.bundle.R
import com.evsarel.bundle.dashboard.DashBoardFragment
import com.evsarel.bundle.model.TabInfo
import io.paperdb.Paper

class OptionFragment : DashBoardFragment() {

    /**
     * Position in modeOptions of the current night mode (0 Auto, 1 Night, 2 Light), kept in step
     * with the label shown.
     */
    private var optionIndex = 0
    private var helperText = ""

    /**
     * Pairs each label with its AppCompatDelegate mode; the order matters because optionIndex and
     * the click cycle use these positions.
     */
    private val modeOptions = listOf("Auto" to AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, "Night" to AppCompatDelegate.MODE_NIGHT_YES, "Light" to AppCompatDelegate.MODE_NIGHT_NO)

    /**
     * Replaces the header and all four rows' texts and icons with OPTION_TAB's values; each row
     * layout has its own textSwitcher and imageView, so every lookup goes through the row first.
     */
    override fun updateSelectedTab() {
        selectedTab = TabInfo.OPTION_TAB

        requireView().findViewById<View>(R.id.header).findViewById<TextSwitcher>(R.id.textSwitcher).setText(getString(selectedTab.title))

        requireView().findViewById<View>(R.id.optionOneLayout).findViewById<TextSwitcher>(R.id.textSwitcher).setText(getString(selectedTab.option1.stringRes))
        requireView().findViewById<View>(R.id.optionTwoLayout).findViewById<TextSwitcher>(R.id.textSwitcher).setText(getString(selectedTab.option2.stringRes))
        requireView().findViewById<View>(R.id.optionThreeLayout).findViewById<TextSwitcher>(R.id.textSwitcher).setText(getString(selectedTab.option3.stringRes))
        requireView().findViewById<View>(R.id.optionFourLayout).findViewById<TextSwitcher>(R.id.textSwitcher).setText(getString(selectedTab.option4.stringRes))

        requireView().findViewById<View>(R.id.optionOneLayout).findViewById<ImageView>(R.id.imageView).setImageResource(selectedTab.option1.drawableRes)
        requireView().findViewById<View>(R.id.optionTwoLayout).findViewById<ImageView>(R.id.imageView).setImageResource(selectedTab.option2.drawableRes)
        requireView().findViewById<View>(R.id.optionThreeLayout).findViewById<ImageView>(R.id.imageView).setImageResource(selectedTab.option3.drawableRes)
        requireView().findViewById<View>(R.id.optionFourLayout).findViewById<ImageView>(R.id.imageView).setImageResource(selectedTab.option4.drawableRes)

    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Show the label of the current night mode setting
        when (AppCompatDelegate.getDefaultNightMode()) {
            AppCompatDelegate.MODE_NIGHT_NO -> {
                optionIndex = 2
                helperText = modeOptions[2].first
                requireView().findViewById<TextView>(R.id.helperTextView).text = helperText
            }
            AppCompatDelegate.MODE_NIGHT_YES -> {
                optionIndex = 1
                helperText = modeOptions[1].first
                requireView().findViewById<TextView>(R.id.helperTextView).text = helperText
            }
            else -> {
                optionIndex = 0
                helperText = modeOptions[0].first
                requireView().findViewById<TextView>(R.id.helperTextView).text = helperText
            }
        }
        requireView().findViewById<View>(R.id.optionOneLayout).setOnClickListener(OptionClickListener(0, this))
        requireView().findViewById<View>(R.id.optionTwoLayout).setOnClickListener(OptionClickListener(1, this))
        requireView().findViewById<View>(R.id.optionThreeLayout).setOnClickListener(OptionClickListener(2, this))
        requireView().findViewById<View>(R.id.optionFourLayout).setOnClickListener(OptionClickListener(3, this))
    }

    /**
     * Keeps a reference to the fragment and reads its private optionIndex and modeOptions
     * directly; index chooses which action onClick runs.
     */
    class OptionClickListener(private val index: Int, private val fragment: OptionFragment) : View.OnClickListener {
        override fun onClick(view: View?) {
            when (index) {
                0 -> {
                    // Cycle to the next night mode and remember the choice
                    var i = fragment.optionIndex

                    // Wraps past the last mode. For example, from 2 (Light), i becomes 3 and
                    // resets to 0, so the mode becomes MODE_NIGHT_FOLLOW_SYSTEM with the label
                    // Auto.
                    if (++i > 2) {
                        i = 0
                        fragment.optionIndex = i
                    } else fragment.optionIndex = i

                    AppCompatDelegate.setDefaultNightMode(fragment.modeOptions[i].second)
                    fragment.requireView().findViewById<TextView>(R.id.helperTextView).text = fragment.modeOptions[i].first
                    // Stores the label string rather than the AppCompatDelegate constant, so any
                    // reader must map it back through these same labels.
                    Paper.book().write("MODE", fragment.modeOptions[i].first)
                }
                1 -> {
                    // Returns without acting when the fragment has no context.
                    val context = fragment.context ?: return
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://policy-host.example/privacy-policy-aab-installer.html"))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Targets one browser package first. startActivity throws
                    // ActivityNotFoundException when that package is missing, and the catch clears
                    // the package and offers a chooser instead.
                    intent.setPackage("com.android.chrome")
                    try {
                        context.startActivity(intent)
                    } catch (ex: ActivityNotFoundException) {
                        intent.setPackage(null)
                        context.startActivity(Intent.createChooser(intent, "Select Browser"))
                    }
                }
                2 -> {
                    val context = fragment.context ?: return
                    val subject = context.getString(R.string.lbl_feedback_header)
                    // SENDTO with a mailto Uri limits the handlers to email apps; the subject
                    // comes from a string resource and the body is empty.
                    val intent = Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "feedback@support.example", null))
                    intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                    intent.putExtra(Intent.EXTRA_TEXT, "")
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // NEW_TASK is set on the chooser as well, because the chooser is the intent
                    // that actually gets started.
                    val chooserIntent = Intent.createChooser(intent, context.getString(R.string.lbl_send_suggestion_using_email))
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(chooserIntent)
                }
                3 -> {

                    val context = fragment.context ?: return
                    // Open in an installed Telegram client, otherwise fall back to the web link
                    var intent: Intent
                    try {
                        // getPackageInfo throws when the package is not installed, so reaching the
                        // next line means this client is present and can open the tg deep link.
                        context.packageManager.getPackageInfo("org.telegram.messenger", 0)
                        intent = Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=" + "AppHelpDesk"))
                    } catch (e: Exception) {
                        try {
                            // Runs the same check for a second Telegram client before falling back
                            // to the web link, which a browser can open.
                            context.packageManager.getPackageInfo("org.thunderdog.challegram", 0)
                            intent = Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=" + "AppHelpDesk"))
                        } catch (e1: Exception) {
                            intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://www.telegram.me/" + "AppHelpDesk"))
                        }
                    }

                    // A chooser is shown even when a client was found, so the user still picks the
                    // app.
                    val chooserIntent = Intent.createChooser(intent, context.getString(R.string.lbl_chat_via))
                    chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    context.startActivity(chooserIntent)

                }
            }
        }
    }
}
