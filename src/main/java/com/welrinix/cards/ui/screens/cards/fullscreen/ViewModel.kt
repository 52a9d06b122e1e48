/*
 * Holds no state and gives the fullscreen card fragment its BaseViewModel type.
 */
package com.welrinix.cards.ui.screens.cards.fullscreen

import com.welrinix.base.BaseViewModel

class ViewModel : BaseViewModel() {
}
