/*
 * Success handler that ignores the loaded connections array.
 */
package com.welrinix.cards.ui.views.contacts_list

import com.welrinix.cards.data.models.API_Connection

internal object UpdateDataSuccess: (Array<API_Connection>) -> Unit { override fun invoke(it: Array<API_Connection>) = Unit }
