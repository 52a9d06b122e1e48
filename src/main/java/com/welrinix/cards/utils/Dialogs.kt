/*
 * Pairs a ProgressDialog with an Rx timer and hands the timer's subscription to the caller's
 * CompositeDisposable, which thereby controls the delayed dismissal.
 */
package com.welrinix.cards.utils

import android.app.ProgressDialog
import android.content.Context
import com.welrinix.cards.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.plusAssign
import java.util.concurrent.TimeUnit

/**
 * Shows a non-cancelable "done" dialog with the given message,
 * hides it after 1.5 seconds and then runs [closedAction].
 */
fun Context.showDoneDialog(messageResource: Int, obs: CompositeDisposable, closedAction: () -> Unit = {}) {

    // created
    val submitProgressDialog = ProgressDialog(this)
    // Only the timer closes it, since the user cannot cancel it.
    submitProgressDialog.setCancelable(false)
    submitProgressDialog.setMessage(getString(messageResource))
    submitProgressDialog.setIndeterminateDrawable(resources.getDrawable(R.drawable.outline_done_24_dark))
    // open
    submitProgressDialog.show()
    // hide after
    val sub = Observable.timer(1500L, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // observeOn puts this on the main thread, which the dialog needs.
                submitProgressDialog.dismiss()
                closedAction()
            }

    // Disposing obs within 1.5 seconds leaves the dialog open and skips closedAction.
    obs += sub
}
