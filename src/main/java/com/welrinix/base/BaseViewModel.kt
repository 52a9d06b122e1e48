/*
 * Holds a CompositeDisposable for subclass subscriptions and clears it when the ViewModel is
 * destroyed.
 */
package com.welrinix.base

import androidx.lifecycle.ViewModel

import io.reactivex.disposables.CompositeDisposable

open class BaseViewModel: ViewModel() {

    val obs = CompositeDisposable()

    override fun onCleared() {
        obs.clear()
        super.onCleared()
    }


}
