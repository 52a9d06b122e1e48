/*
 * Empty view model; this screen keeps no state of its own.
 */
package com.welrinix.cards.ui.screens.cards.onboarding.create_first_card

import com.welrinix.base.BaseViewModel

class ViewModel : BaseViewModel()
