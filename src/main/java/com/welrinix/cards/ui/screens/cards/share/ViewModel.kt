/*
 * Holds no state of its own for the share screen.
 */
package com.welrinix.cards.ui.screens.cards.share

import com.welrinix.base.BaseViewModel

class ViewModel : BaseViewModel()
