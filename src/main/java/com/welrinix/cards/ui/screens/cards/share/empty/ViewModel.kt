/*
 * View model for the empty screen, adding nothing to BaseViewModel.
 */
package com.welrinix.cards.ui.screens.cards.share.empty

import com.welrinix.base.BaseViewModel

class ViewModel : BaseViewModel() {

}
