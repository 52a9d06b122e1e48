/*
 * Runs an action through Rule.apply only when the rule's period has passed since that RuleId last
 * ran, keeping last-run times in one shared companion map. An id's first call always runs.
 */
package com.welrinix.cards.utils.rules

import timber.log.Timber
import java.util.Date
import java.util.HashMap

class Rule(val timePeriod: Long) {

    fun check(lastTs: Long): Boolean {
        // Elapsed milliseconds must reach timePeriod. For example, with a 300000 ms period, 299999
        // ms gives false.
        return (Date().time - lastTs) >= timePeriod.toLong()
    }

    companion object {
        val NOT_MORE_OFTEN_THAN_ONCE_IN_5_MINUTES = Rule(5 * 60 * 1000L)

        private val lastTimeApplied: MutableMap<RuleId, Long> = HashMap()

        fun apply(id: RuleId, action: () -> Unit, rule: Rule) {
            val canApply = if (lastTimeApplied.containsKey(id)) {
                applyIfCondition(rule, lastTimeApplied[id]!!)
            } else { true }

            if (canApply) {
                // The time is stored before the action runs, so a throwing action still counts as
                // applied.
                lastTimeApplied[id] = Date().time
                action()
            } else {
                Timber.d("Tried to apply ${id.name} but it's too often")
            }
        }

        private fun applyIfCondition(rule: Rule, lastTs: Long) = rule.check(lastTs)
    }
}
