package com.welrinix.cards.utils

import android.graphics.Color
import android.text.Html
import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.widget.TextView
import androidx.annotation.ColorRes
import com.commonsware.cwac.anddown.AndDown
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.ui.views.contacts_list.ContactItem
import java.util.regex.Pattern
import org.jetbrains.anko.linkTextColor

/**
 * Convenience function to correctly display the string "Anonymous" on a TextView.
 */
fun anonymous(): Spannable {
	val s = SpannableString("Anonymous")
	s.setSpan(ForegroundColorSpan(Color.parseColor("#ABABB7")), 0, s.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
	return s
}
/**
 * Highlights the first occurrence of each component of [filter] in the text [text] with color [color].
 * [filter] is split using non-word characters as the delimiter.
 */
fun highlightedText(text: String, filter: String, color: Int, customMatchRule: ContactItem.MATCH_RULE? = null) = highlightedTextWithFirstMatch(text, filter, color, customMatchRule).first
/**
 * Same as [highlightedText]; Also returns the first match index.
 */
fun highlightedTextWithFirstMatch(text: String, filter: String, color: Int, customMatchRule: ContactItem.MATCH_RULE? = null): Pair<SpannableString, Int> {
	val sbuilder = SpannableString(text)

	// An empty filter adds no spans and reports -1 as the first match.
	if (filter.isEmpty())
		return Pair(sbuilder, -1);

	fun constructMatchPattern(word: String): String {
		// \b anchors each word at a word start: "an" matches "Anna" but not "Joan". Matching
		// ignores case.
		val prefix = """\b"""

		if (customMatchRule != null) {
			return when (customMatchRule) {
				// MATCH_ANYWHERE drops the anchor, so "an" also matches inside "Joan".
				ContactItem.MATCH_RULE.MATCH_ANYWHERE -> {
					return word
				}
				else -> prefix + word
			}
		}
		return prefix + word;
	}

	var firstMatch = -1

	// "ann smith" gives ["ann", "smith"]. Words hold only \w characters, so they go into the
	// pattern unquoted.
	for (word in filter.split(Regex("""\W+"""))) {
		if (word.isEmpty())
			continue
		val pattern = Pattern.compile(constructMatchPattern(word), Pattern.CASE_INSENSITIVE)
		val matcher = pattern.matcher(text)

		// Search for the first occurrence of the word
		if (matcher.find()) {
			val start = matcher.start();
			val end = matcher.end();
			if (start >= 0) {
				sbuilder.setSpan(ForegroundColorSpan(color), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
				// firstMatch is where the first matching filter word starts, not the earliest
				// highlighted position in the text.
				if (firstMatch < 0)
					firstMatch = start;
			}
		}
	}
	return Pair(sbuilder, firstMatch);
}


val socialPatternsToTypesForUserInput = mapOf(
	"facebook.com" to "Facebook",
	"fb.com" to "Facebook",
	"twitter.com" to "Twitter",
	"instagram.com" to "Instagram",
	"linkedin.com" to "LinkedIn",
	"t.me" to "Telegram"
)


/**
 * Pads to at least two digits: 7 becomes "07", 123 stays "123".
 */
fun Int.twoDigits(): String {
	return "%02d".format(this)
}



/**
 * Renders the markdown formatted text into the textView.
 */
fun TextView.setTextMarkdown(text: String?, @ColorRes linkColor: Int = R.color.events_text_header ) {
	if (!text.isNullOrEmpty()) {
		this.text = Html.fromHtml(
			AndDown().markdownToHtml(
				text,
				8,
				0
			)
		)
		movementMethod = LinkMovementMethod.getInstance()
		this.linkTextColor = resources.getColor(linkColor)
	} else {
		// Null or empty text clears the view.
		this.text = ""
	}
}


/**
 * Joins the position and the company into one string; falls back to whichever of them is present.
 */
fun positionAtCompany(position: String?, company: String?): String {
	if (!position.isNullOrEmpty()) {
		if (!company.isNullOrEmpty()) {
			return "$position ${App.context.getString(R.string.deprecated_position_at_company)} $company";
		}
	}
	if (!position.isNullOrEmpty()) {
		return "$position"
	}
	if (!company.isNullOrEmpty()) {
		return "$company"
	}
	return "";
}

/**
 * Tries to extract the name struct variables from a [String] containing some range of names.
 */
fun parseName(s: String): StructuredName {
	val list = arrayListOf<String>()
	// Punctuation is dropped: "Dr. John A. Smith" gives salutation Dr, first John, middle A, last
	// Smith.
	val matcher = Pattern.compile("\\w+").matcher(s)
	while (matcher.find())
		list.add(matcher.group())
	
	return when (list.size) {
		0 -> StructuredName()
		1 -> StructuredName(firstName = list[0])
		2 -> StructuredName(firstName = list[0], lastName = list[1])
		// With three tokens, the middle one is the middle name.
		3 -> StructuredName(firstName = list[0], lastName = list[2], middleName = list[1])
		
		4 -> StructuredName(firstName = list[1], lastName = list[3], middleName = list[2], salutation = list[0])
		
		else -> StructuredName(
			firstName = list[1],
			lastName = list[3],
			middleName = list[2],
			salutation = list[0],
			nameSuffix = list[4]
		)
	}
}
