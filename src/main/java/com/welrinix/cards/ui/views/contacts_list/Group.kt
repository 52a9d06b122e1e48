/*
 * Expandable list group holding a title and its contact items.
 */
package com.welrinix.cards.ui.views.contacts_list

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

class Group(title: String, data: List<ContactItem>): ExpandableGroup<ContactItem>(title, data)
