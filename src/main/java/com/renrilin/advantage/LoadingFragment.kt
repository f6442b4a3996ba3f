/*
 * Builds the screen shown before loading, listing what is new in this release, entirely inside
 * onCreateView. It inflates the layout, hides the status widgets and picks the header, body and
 * footer strings by product name and screen orientation. The strings are then styled with spans,
 * part of the footer is linked, and the code line is shown or hidden. The OK button forwards to
 * the listener inherited from PreloadingFragment. Every check of ActivityMain.getProductName()
 * uses ?.contains(...) == true, so a null name never matches a product and gets the default text.
 */
package com.renrilin.advantage

import android.content.res.Configuration
import android.graphics.Typeface
import android.os.Bundle
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AlignmentSpan
import android.text.style.StyleSpan
import android.text.util.Linkify
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.renrilin.advantage.ezone.R
import java.util.regex.Pattern

/**
 * Holds no state of its own; the only shared state it uses is the inherited listener.
 */
class LoadingFragment : PreloadingFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // Inflate the layout for this fragment
        val rootView: View = inflater.inflate(R.layout.fragment_loading, container, false)
        val tvAaVersionText = rootView.findViewById<TextView>(R.id.aa_version_text)
        // A fixed literal with a trailing space, not read from the package info.
        val version = "v15.1476 "
        tvAaVersionText.text = version

        // Hide status views and display Loading message
        rootView.findViewById<Button>(R.id.status_info).visibility = View.INVISIBLE
        rootView.findViewById<ImageView>(R.id.myplace_logo).visibility = View.INVISIBLE
        rootView.findViewById<TextView>(R.id.starting_text).visibility = View.INVISIBLE
        rootView.findViewById<View>(R.id.layout_preloading_message).visibility = View.VISIBLE

        // Display Message On What's new

        val tvPreloadingMsgHeader = rootView.findViewById<TextView>(R.id.preloading_message_header_string)
        val tvPreloadingMsg = rootView.findViewById<TextView>(R.id.preloading_message_string)
        val tvPreloadingMsgFooter = rootView.findViewById<TextView>(R.id.preloading_message_footer_string)

        // The header varies only by product, not by orientation.
        val whatNewHeaderMessage: String =
            if (ActivityMain.getProductName()?.contains("ezone") == true) {
                getString(R.string.whats_new_message_header_ezone)
            } else {
                getString(R.string.whats_new_message_header)
            }

        val whatNewFooterMessage = getString(R.string.whats_new_message_footer)

        // The body is chosen on two axes, orientation first, then product. For example, portrait
        // with a name containing "anywair" gives whats_new_message_anywair_portrait. Because
        // "ezone" is tested first, a name containing both substrings gets the ezone text.
        val whatNewMessage: String = if (requireContext().resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE) {
            // there is a different message for Ezone
            if (ActivityMain.getProductName()?.contains("ezone") == true) {
                getString(R.string.whats_new_message_ezone)
            } else if (ActivityMain.getProductName()?.contains("anywair") == true) {
                getString(R.string.whats_new_message_anywair)
            } else {
                getString(R.string.whats_new_message)
            }
        } else {
            if (ActivityMain.getProductName()?.contains("ezone") == true) {
                getString(R.string.whats_new_message_ezone_portrait)
            } else if (ActivityMain.getProductName()?.contains("anywair") == true) {
                getString(R.string.whats_new_message_anywair_portrait)
            } else {
                getString(R.string.whats_new_message_portrait)
            }
        }

        // Define the header indices for setting bold
        val whatNewStartIndex = whatNewHeaderMessage.indexOf("What's New")
        // indexOf returns -1 when the phrase is absent, for example in another translation. The
        // guards below stop setSpan from getting a negative start.
        val alexaStartIndex = whatNewHeaderMessage.indexOf("Amazon Alexa")

        // Create SpannableStringBuilder for the header formatting
        val headerSpannableStringBuilder = SpannableStringBuilder()
        headerSpannableStringBuilder.append(whatNewHeaderMessage)

        // Apply bold formatting to "What's New" and "Amazon Alexa"
        if (whatNewStartIndex >= 0) {
            // The span runs from start to start plus the phrase length: "What's New" at index 0 is
            // bolded over 0..10. EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge unbolded.
            headerSpannableStringBuilder.setSpan(StyleSpan(Typeface.BOLD), whatNewStartIndex, whatNewStartIndex + "What's New".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (alexaStartIndex >= 0) {
            headerSpannableStringBuilder.setSpan(StyleSpan(Typeface.BOLD), alexaStartIndex, alexaStartIndex + "Amazon Alexa".length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // BufferType.SPANNABLE keeps the bold spans when the text is set.
        tvPreloadingMsgHeader.setText(headerSpannableStringBuilder, TextView.BufferType.SPANNABLE)

        // The what's new message is rendered using the ALIGN_NORMAL alignment.
        val spannableStringBuilder = SpannableStringBuilder()
        spannableStringBuilder.append(whatNewMessage)
        // Set ALIGN_NORMAL over the whole message
        spannableStringBuilder.setSpan(AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL), 0, whatNewMessage.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        tvPreloadingMsg.text = spannableStringBuilder

        // The footer with its link is only shown for a known product that is not AnywAir
        val answerMessage = ActivityMain.getProductName()
        // With a null product name this block is skipped, so the footer view keeps whatever text
        // the layout gives it and gets no link.
        if (answerMessage != null && !answerMessage.contains("anywair")) {

            tvPreloadingMsgFooter.text = whatNewFooterMessage
            // The filter ignores the matched text and returns the fixed link string, so every
            // match of the pattern points at the same target.
            val transformFilter = Linkify.TransformFilter { _, _ ->
                getString(R.string.whats_new_message_link)
            }
            // The pattern comes from a string resource, so the linked phrase can differ per
            // locale.
            val pattern = Pattern.compile(getString(R.string.whats_new_message_pattern_to_linkify))
            Linkify.addLinks(tvPreloadingMsgFooter, pattern, null, null, transformFilter)
        }

        // Display AA code at the end of the Whats New message
        val tvPreloadingMsgAACode = rootView.findViewById<TextView>(R.id.preloading_message_aa_code_string)

        // The string is read only to test it for emptiness; the setText below shows the same
        // resource.
        val message: String = requireContext().getString(R.string.whats_new_message_aa_code)
        if (message.isNotEmpty() ) { // only if exists
            tvPreloadingMsgAACode.setText(R.string.whats_new_message_aa_code)
        } else {
            tvPreloadingMsgAACode.visibility = View.GONE // if not, just hide it
        }

        // The progress bar stays hidden; the screen waits for the OK button rather than showing
        // progress.
        rootView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE

        // Set the OK button listener
        rootView.findViewById<View>(R.id.preloading_ok_button).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v:View) {
                // listener may be null, in which case the click does nothing.
                listener?.onPreloadingContinue()
            }
        })
        return rootView
    }
}
