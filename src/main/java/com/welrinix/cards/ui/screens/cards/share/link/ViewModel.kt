/*
 * View model for the link screen, adding nothing to BaseViewModel.
 */
package com.welrinix.cards.ui.screens.cards.share.link

import com.welrinix.base.BaseViewModel

class ViewModel : BaseViewModel() {

}
