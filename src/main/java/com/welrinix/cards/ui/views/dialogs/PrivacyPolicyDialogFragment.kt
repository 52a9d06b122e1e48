/*
 * Shows a privacy-policy confirmation dialog whose notice text holds markdown-style links written
 * as [visible text](id). addMarkdownLinks replaces each link with its visible text and, when the
 * id is in the links map, makes that text a clickable span that runs the mapped action. The
 * Continue button reports RESULT_SUCCESS under REQUEST to the target fragment through
 * onActivityResult and then dismisses the dialog. The spans are built in createSpannableWithLinks,
 * which walks the regex matches in order and appends each plain chunk and link text to one
 * builder.
 */
package com.welrinix.cards.ui.views.dialogs

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.annotation.NonNull
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import com.welrinix.cards.App
import com.welrinix.cards.R
import java.util.regex.Pattern

class PrivacyPolicyDialogFragment : DialogFragment() {
    companion object {
        /**
         * Group 1 is the visible text, made of word characters and whitespace, and group 2 is the
         * id, made of word characters only. For "Read our [privacy policy](privacy)." group 1 is
         * "privacy policy" and group 2 is "privacy".
         */
        val markdownLinkPattern: Pattern = Pattern.compile("\\[([\\w\\s\\d]+)]\\(([\\w\\d]+)\\)")

        /**
         * Maps a link id to the action run when its span is tapped.
         */
        val links = hashMapOf (
            "privacy" to {
                App.openPrivacyPolicy()
            }
        )

        const val REQUEST = 0
        /**
         * These codes are what the target fragment receives in onActivityResult, so it can
         * recognise this dialog's confirmation.
         */
        const val RESULT_SUCCESS = 42
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return requireActivity().let {
            val dialog = Dialog(it)

            ContextCompat.getDrawable(it, R.drawable.dialog_background_privacy_policy)
                .also { dialog.window?.setBackgroundDrawable(it) }

            val inflater = requireActivity().layoutInflater;
            val v = inflater.inflate(R.layout.dialog_confirm_privacy_policy, null)

            // add links to markdown text
            v.findViewById<TextView>(R.id.textViewPrivacyPolicyWarning).also { tv ->
                addMarkdownLinks(tv, links)
            }

            v.findViewById<Button>(R.id.buttonPrivacyPolicyContinue).also {
                it.setOnClickListener {
                    // If no target fragment is set, no result is delivered, but the dialog is
                    // still dismissed.
                    targetFragment?.onActivityResult(
                        REQUEST,
                        RESULT_SUCCESS,
                        null
                    )

                    dialog.dismiss()
                }
            }

            // Apply to dialog
            dialog.setContentView(v)

            return dialog
        }
    }

    private fun addMarkdownLinks(@NonNull textView: TextView, @NonNull map: Map<String, () -> Unit>)
    {
        // The current text must be a plain String for this cast to succeed.
        textView.text = createSpannableWithLinks(textView.text as String, map)
        // ClickableSpan only receives taps when LinkMovementMethod is set, and the transparent
        // highlight keeps a tapped link from being filled with colour.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.highlightColor = Color.TRANSPARENT
    }


    private fun createSpannableWithLinks(text: String, map: Map<String, () -> Unit>): SpannableStringBuilder
    {
        var buffer = StringBuffer()
        var builder = SpannableStringBuilder()

        var m = markdownLinkPattern.matcher(text)
        while (m.find())
        {
            // we clear the buffer on every loop
            buffer.setLength(0)

            var visibleText = m.group(1)
            var linkId = m.group(2)

            // appendReplacement writes the text between the previous match and this one, followed
            // by the visible text. For "Read [Terms](privacy) now", the buffer becomes "Read
            // Terms".
            m.appendReplacement(buffer, visibleText)
            builder.append(buffer.toString())

            // For invalid IDs we just insert text without link
            if (map.containsKey(linkId))
            {
                // This is the start of the visible text just appended. With "Read Terms", the
                // builder length is 10, the visible text is 5 characters, so pos is 5 and the span
                // covers "Terms".
                val pos = builder.length - visibleText.length
                builder.setSpan(object : ClickableSpan()
                {
                    override fun onClick(widget: View)
                    {
                        // The action is looked up by id when the link is tapped, not when the span
                        // is created.
                        map[linkId]?.invoke()
                    }

                    override fun updateDrawState(ds: TextPaint)
                    {
                        super.updateDrawState(ds)
                        // super keeps the link colour, and only the underline is turned off.
                        ds.isUnderlineText = false
                    }
                },
                    pos,
                    builder.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }

        // appendTail adds the text after the last match, " now" in the example above, or the whole
        // text when nothing matched.
        buffer.setLength(0)
        m.appendTail(buffer)
        builder.append(buffer.toString())

        return builder
    }

}
