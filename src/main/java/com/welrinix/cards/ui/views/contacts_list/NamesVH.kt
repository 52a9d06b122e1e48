/*
 * Renders one contact row: bind writes the name and a secondary line with the search filter
 * highlighted, loads the avatar, and shows selection state through a checkbox, the row background
 * and an avatar tint. The secondary line defaults to the position-at-company text, but a matching
 * higher-priority field replaces it. Company cards, which have neither name nor title, show the
 * company name instead and otherwise fall back to their first non-empty field. ellipsisedHighlight
 * shortens long text so that the first match stays in view. Implementers supply only view and
 * viewInSelectionMode.
 */
package com.welrinix.cards.ui.views.contacts_list

import android.graphics.Color
import android.text.Spannable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.welrinix.base.visible
import com.welrinix.cards.App
import com.welrinix.cards.R
import com.welrinix.cards.ui.views.ContactAvatar
import com.welrinix.cards.utils.anonymous
import com.welrinix.cards.utils.highlightedText
import com.welrinix.cards.utils.highlightedTextWithFirstMatch
import com.welrinix.cards.utils.positionAtCompany
import java.util.regex.Pattern

interface NamesVH {
    val view: View
    var viewInSelectionMode : Boolean

    val avatar: View
        get() = view.findViewById<ContactAvatar>(R.id.image)


    fun animateSelectionMode(isSelectionMode: Boolean) {

    }


    fun bind(card: ContactItem, filter: String , selection:Boolean?) {
        val colorEd = Color.parseColor("#6369FF")
        var position = positionAtCompany(card.title, card.companyName)
        val firstOtherFieldIndex = card.higherPriorityFieldMatch(1)
        var matchRule = ContactItem.matchRuleDefault()
        // A result above zero is used as an index into FILTER_FIELD values, so that field's text
        // and match rule replace the defaults; zero or below keeps position-at-company and the
        // default rule.
        if (firstOtherFieldIndex > 0) {
            val otherField = ContactItem.FILTER_FIELD.values()[firstOtherFieldIndex]
            //if there is a first priority other field
            position = card.valuesOfField(otherField)
            matchRule = card.matchRule(otherField)
        }


        if (isCompanyCard(card)) {
            val companyName = card.companyName
            // An empty company name shows the anonymous placeholder instead of highlighted text.
            view.findViewById<TextView>(R.id.name).text =
                if (companyName.isNotEmpty()) highlightedText(companyName, filter,colorEd)
                else anonymous()

            // Used only when no higher-priority field matched; in that case a null rule is passed
            // on to the highlighter rather than the default one.
            val first = card.firstPriorityFieldOfCompanyCard()

            //without a higher priority field match, show the first non-empty field of the company card
            view.findViewById<TextView>(R.id.position_at_company).text =
                ellipsisedHighlight(
                    if (firstOtherFieldIndex > 0) position else first, filter,
                    if (firstOtherFieldIndex > 0) matchRule else null
                )

        } else {
            view.findViewById<TextView>(R.id.name).text = highlightedText(card.name, filter,colorEd)
            view.findViewById<TextView>(R.id.position_at_company).text =
                ellipsisedHighlight(position, filter, matchRule)
        }

        view.findViewById<ContactAvatar>(R.id.image).setCircleCrop()

        view.findViewById<ContactAvatar>(R.id.image)
            .update(card.name, card.imageUrl, card.mediaUrl)

        val defaultBackground = App.context.resources.getColor(R.color.RD_white)
        val overLayColor = App.context.resources.getColor(R.color.RD_contact_selected_overlay)
        val selectedAvatarOverLayColor = App.context.resources.getColor(R.color.RD_avatar_selected_overlay)

        // A null selection means the list is not in selection mode. Every branch sets the
        // checkbox, the background and the avatar filter, so a re-bound view keeps no state from
        // its previous card.
        if (selection == null) {
            view.findViewById<ImageView>(R.id.checkbox).visible(false)
            view.setBackgroundColor(defaultBackground)
            view.findViewById<ContactAvatar>(R.id.image)
                .setColorFilter(null)
        } else {
            view.findViewById<ImageView>(R.id.checkbox).setImageResource(
                if (selection) R.drawable.rd_ic_contact_selected
                else R.drawable.rd_ic_contact_unselected
            )

            view.findViewById<ImageView>(R.id.checkbox).visible(true)
            view.setBackgroundColor(
                if (selection) overLayColor
                else defaultBackground
            )

            if (selection)
                view.findViewById<ContactAvatar>(R.id.image)
                    .setColorFilter(selectedAvatarOverLayColor)
            else
                view.findViewById<ContactAvatar>(R.id.image)
                    .setColorFilter(null)

        }

        // The new-contact dot shows only when the feature flag is on and the card has never been
        // opened.
        view.findViewById<ImageView>(R.id.new_contact_tag).visible(
            App.FEATURE_FLAG_MARK_NEW_CONTACTS_WITH_BLUE_DOT &&
                    !card.myWasOnceOpened
        )

    }

    /**
     * Both name and title must be null or empty; the company name itself is not checked here.
     */
    fun isCompanyCard(card: ContactItem): Boolean {
        return card.name.isNullOrEmpty() && card.title.isNullOrEmpty()
    }

    /**
     * Fields are checked in this fixed order, from website to note. The first non-empty value
     * wins, and the result is an empty string when all of them are empty.
     */
    fun ContactItem.firstPriorityFieldOfCompanyCard(): String {
        return arrayListOf(
            valuesOfField(ContactItem.FILTER_FIELD.WEBSITE),
            valuesOfField(ContactItem.FILTER_FIELD.EMAIL),
            valuesOfField(ContactItem.FILTER_FIELD.ADDRESS),
            valuesOfField(ContactItem.FILTER_FIELD.PHONE),
            valuesOfField(ContactItem.FILTER_FIELD.SOCIAL),
            valuesOfField(ContactItem.FILTER_FIELD.DESCRIPTION),
            valuesOfField(ContactItem.FILTER_FIELD.LOCATION),
            valuesOfField(ContactItem.FILTER_FIELD.NOTE)
        )
            .filter { !it.isNullOrEmpty() }
            .firstOrNull() ?: ""
    }

    fun ellipsisedHighlight(
        badString: String,
        filter: String,
        customMatchRule: ContactItem.MATCH_RULE? = null
    ): Spannable {
        val colorEd = Color.parseColor("#6369FF")

        //Replace line breaks with spaces
        val cleanedString = badString.replace("\n", " ")

        val first = highlightedTextWithFirstMatch(cleanedString, filter, colorEd,customMatchRule)

        val firstMatchPoint = first.second

        // This takes the second value as the first match index. Text whose match starts at index
        // 15 or earlier is returned highlighted in full.
        return if (firstMatchPoint <= 15) first.first
        else {
            //Find the start of the last word before the match point
            var backMostWordBehindMatchPoint = -1
            // This finds the start of the last word that begins before the match. For "Senior
            // software engineer at Foo" with filter "Foo", the match is at 28 and the word starts
            // are 0, 7, 16, 25 and 28, so 25 is kept and the text becomes "... at Foo".
            Pattern.compile("\\w+").matcher(cleanedString).let {
                while (it.find()) {
                    val wordStartIndex = it.start()
                    if (wordStartIndex < firstMatchPoint)
                        backMostWordBehindMatchPoint = wordStartIndex
                    else
                        break
                }
            }

            // With no word starting before the match, 8 characters before it are kept. This index
            // is never negative because the match index is above 15 here. The shortened text is
            // then highlighted again so that its match position is recomputed.
            val ellipsisedString =
                if (backMostWordBehindMatchPoint < 0)
                    "..." + cleanedString.substring(firstMatchPoint - 8)
                else
                    "... " + cleanedString.substring(backMostWordBehindMatchPoint)

            //ellipsised text calculates new firstMatchPoint
            return highlightedTextWithFirstMatch(ellipsisedString, filter, colorEd,customMatchRule).first
        }
    }

}
