/*
 * Maps an API connection to the ContactItem shown in the contacts list, filling defaults where
 * parts are missing.
 */
package com.welrinix.cards.ui.views.contacts_list

import com.welrinix.cards.data.models.API_Connection

/**
 * A null contact gives id 0 and an empty name, title and company. Ignored social accounts are
 * dropped, and each kept one shows its displayName, or its userId when that is empty.
 */
fun API_Connection.contactItem(): ContactItem = contact.let { contact -> ContactItem(contact?.id ?: 0, id, description, siteTitle, contact?.nameFormat2() ?: "", contact?.title ?: "", contact?.companyName ?: "",
                location?.description ?: "", contact?.eMail, contact?.website, contact?.description, contact?.postalAddress?.toString(), contact?.phones?.mapNotNull { it.number }?.toTypedArray(),
                contact?.socialAccounts?.filter { !it.isIgnored }?.map { if (it.displayName.isNullOrEmpty()) it.userId else it.displayName }?.filterNotNull()?.toTypedArray(), contact?.image ?: "", getMediaUrl(),
                dateCreated?.time ?: 0, false, myAssociatedCardIds?.filterNotNull()?.toIntArray(), myWasOnceOpened = myWasOnceOpened)}
