/*
 * Keys Rule.apply uses to track each throttled action's last run separately.
 */
package com.welrinix.cards.utils.rules

enum class RuleId {
    RULE_ID_GET_BADGE_COUNT
}
