/*
 * Makes a Single subscribe and do its upstream work on the io scheduler, and deliver its result on
 * the Android main thread.
 */
package com.welrinix.cards.data.repository

import io.reactivex.Single
import io.reactivex.SingleTransformer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

internal object SingleSchedulersTransformer : SingleTransformer<Any, Any> {
    override fun apply(observable: Single<Any>): Single<Any> {
        // subscribeOn governs the upstream subscription wherever it sits in the chain, so placing
        // it after observeOn still moves the work off the main thread.
        return observable.observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
    }
}
