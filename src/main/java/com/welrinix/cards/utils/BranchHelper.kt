package com.welrinix.cards.utils

import com.welrinix.cards.App
import io.branch.referral.Branch
import org.json.JSONObject

/**
 * Every read asks Branch.getAutoInstance with App.context for the current params.
 */
class BranchHelper {

    companion object {

        private fun getLast(): JSONObject {
            val branch = Branch.getAutoInstance(App.context)
            return branch.latestReferringParams
        }

        private fun getFirst(): JSONObject {
            val branch = Branch.getAutoInstance(App.context)
            return branch.firstReferringParams
        }

        /**
         * Reads a Branch deep link parameter, first from the first referring params,
         * then from the latest ones. Returns null if neither has it.
         * "~referring_link" -> returns the link from where user came
         */
        private fun getter(name: String): String? {
            // First referring params win, so a key present in both returns the first value, not
            // the latest one.
            val f = getFirst()
            if (f.has(name)) {
                return f.getString(name)
            }

            val l = getLast()
            if (l.has(name)) {
                return l.getString(name)
            }

            return null
        }

        fun getReferrer() = getter("+referrer")

        fun getUrl() = getter("~referring_link")
    }

}
