/*
 * Empty view model type passed to the vcard Fragment's base class.
 */
package com.welrinix.cards.ui.screens.cards.vcard

class ViewModel : androidx.lifecycle.ViewModel()
