/*
 * Empty view model; the fragment keeps all of its state itself.
 */
package com.welrinix.cards.ui.screens.cards.fullscreen.fragment

import com.welrinix.base.BaseViewModel

class ViewModel : BaseViewModel() {
}
