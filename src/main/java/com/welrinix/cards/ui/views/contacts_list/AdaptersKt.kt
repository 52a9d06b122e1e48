/*
 * Filters contacts by a free-text query and ranks the result. The query is split into words, and
 * for each contact the words are tested in turn against the contact's fields. The first field that
 * matches a word has its counter raised. Contacts that match at least one word are kept, and the
 * list is then sorted by each contact's priority field and match count. An empty query keeps every
 * contact, but the list is still sorted.
 */
package com.welrinix.cards.ui.views.contacts_list

/**
 * filters [data] items based on [query]
 */
fun contactFilter(
    data: List<ContactItem>,
    query: String
): ArrayList<ContactItem> {

    fun ContactItem.fieldMatch(word: String): ContactItem.FILTER_FIELD {

        // \X matches any extended grapheme cluster
        val phonePattern = "\\X*$word\\X*"
        // The \b requires the word to start at a word boundary in generic fields, while phone and
        // social fields match it anywhere. The words contain only word characters, because the
        // query is split on \W+.
        val genericPattern = "\\X*\\b$word\\X*"

        val patterns: Map<ContactItem.FILTER_FIELD, String> =
            mapOf(
                ContactItem.FILTER_FIELD.PHONE to phonePattern,
                ContactItem.FILTER_FIELD.SOCIAL to phonePattern
            )

        // Fields are tried in enum declaration order, so the first matching field decides the
        // counter that is raised.
        for (filterField in ContactItem.FILTER_FIELD.values()) {

            val fieldValueToMatch = valuesOfField(filterField)
            val pattern =
                if (patterns.map { it.key }.contains(filterField)) patterns.filter { it.key == filterField }.entries.first().value else genericPattern

            if (fieldValueToMatch.matches(Regex(pattern, RegexOption.IGNORE_CASE))) {
                return filterField
            }
        }

        return ContactItem.FILTER_FIELD.NO_MATCH
    }

    // Sorts ascending by the priority field, then by the match counter, and returns a new list.
    fun sortByPriority(items: ArrayList<ContactItem>): ArrayList<ContactItem> = items.sortedWith(
        compareBy<ContactItem>({ it.higherPriorityFieldMatch() }, { it.higherMatchCounter() })
    )
        .let(::ArrayList)

    // Example: "Ann  +44" gives the sorted list ["44", "Ann"].
    val words = query.split("\\W+".toRegex()).filter { it.isNotEmpty() }.sorted()

    return ArrayList<ContactItem>().also { matchedItems ->

        if (words.isEmpty()) {
            // Counters are not cleared here, so sorting uses whatever values the contacts already
            // hold.
            matchedItems.addAll(data)
        } else {
            data.forEach { contactItem ->

                contactItem.clearMatchCounters()
                var itemMatches = false

                words.forEach { word ->
                    val fieldMatch = contactItem.fieldMatch(word)

                    if (fieldMatch != ContactItem.FILTER_FIELD.NO_MATCH) {
                        itemMatches = true
                        contactItem.increaseMatchCounter(fieldMatch)
                    }
                }

                if (itemMatches) matchedItems.add(contactItem)
            }

        }

    }.run { sortByPriority(this) }
}
