/*
 * Turns an RxJava Observable run into a stream of Request snapshots (state, data, error) published
 * as the SingleLiveEvent value. A new instance starts IDLE; run and runWithProgress move to
 * IN_PROGRESS, then DONE with the emitted item or ERROR with the throwable's message.
 * runDeferredPossible adds a path where connection-type failures end in DEFERRED_COMPLETELY and
 * pass the error to a callback. Each subscription is added to the caller's CompositeDisposable, so
 * clearing that container stops pending work.
 */
package com.welrinix.base.network

import com.welrinix.base.SingleLiveEvent
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.repository.DeferredException
import com.welrinix.cards.utils.ErrorUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.CompositeException
import io.reactivex.rxkotlin.plusAssign

import java.net.ConnectException
import java.net.UnknownHostException

class LiveRequest<T>(val obs: CompositeDisposable) : SingleLiveEvent<Request<T>>() {

    init {
        idle()
    }

    fun idle() {
        value = Request(RequestState.IDLE, null, null)
    }

    private fun inProgress(progressData: T? = null) {
        value = Request(RequestState.IN_PROGRESS, progressData, null)
    }

    private fun error(error: String, progressData: T? = null) {
        value = Request(RequestState.ERROR, progressData, error)
    }

    private fun done(data: T? = null) {
        value = Request(RequestState.DONE, data, null)
    }

    private fun deferredLong() {
        value = Request(RequestState.DEFERRED_LONG_WAITING, null, null)
    }

    private fun deferredCompletely(error: String) {
        value = Request(RequestState.DEFERRED_COMPLETELY, null, error)
    }


    /**
     * The error state keeps progressData so an observer can keep showing it; the message falls
     * back from localizedMessage to toString() to a fixed placeholder.
     */
    fun runWithProgress(o: Observable<T>, progressData: T?) {
        inProgress(progressData)
        // Each emission sets DONE again, so a multi-item Observable leaves the last item as the
        // value.
        obs += o.subscribe({
            done(it)
        }, {
            error("${it?.localizedMessage?: it?.toString() ?: "SOME ERROR??"}", progressData)
        })
    }

    fun run(o: Observable<T>) = runWithProgress(o, null)

    /**
     * Results arrive on the main thread. Example: an UnknownHostException while offline maps to
     * "No connection" or "Airplane mode", so the state becomes DEFERRED_COMPLETELY with that text,
     * actionDefer receives the exception, and the state then moves straight to DONE with no data.
     */
    fun runDeferredPossible(o: Observable<T>, actionDefer: (Throwable?) -> Unit) {
        inProgress()

        deferredSubscription = Observable.empty<DeferredStateT<T>>()
                .mergeWith(o.map { DeferredStateT(data = it, isData = true, isLong = false) })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        {
                            if (it.isData) {
                                done(it.data)
                            } else if (it.isLong) {
                                deferredLong()
                            } else if (!it.isDeferred) {
                            }
                        },
                        {e ->
                            val s = workWithDefferedErrorException(e)
                            // CompositeException and DeferredException.Timeout are also deferred
                            // when no message was found, using an empty string; any other unmapped
                            // error becomes a plain ERROR.
                            if (s != null || e is CompositeException || e is DeferredException.Timeout) {
                                deferredCompletely(s?: "")
                                if (e is DeferredException.Timeout) {
                                    // A timeout is replaced by a DeferredException.E1 before
                                    // reaching the callback.
                                    actionDefer(DeferredException.E1("e1 from timeout rule"))
                                } else {
                                    actionDefer(e)
                                }
                                deferredSubscription?.dispose()
                                done()
                            } else {
                                error("${e?.localizedMessage?: e?.toString() ?: "SOME ERROR??"}")
                            }
                        })
        deferredSubscription?.let { obs += it }
    }

    /**
     * Returns a user-facing message for connection failures, or null for other errors. An
     * unresolvable host while connected gives "Unable to resolve host"; while disconnected, the
     * text comes from the airplane-mode check instead.
     */
    private fun workWithDefferedErrorException(e: Throwable?): String? {
        // a host that cannot be resolved without a connection is reported as a connectivity problem
        var isCustomCaughtEx = false
        val s = when (e) {
            is UnknownHostException -> {
                if (DataRepository.isConnected()) {
                    isCustomCaughtEx = false
                    "Unable to resolve host"
                } else {
                    isCustomCaughtEx = true
                    null
                }
            }
            is ConnectException -> "Failed to connect to server"
            else -> null
        }
        if (isCustomCaughtEx) {
            val s2 = if (DataRepository.isAirplaneMode()) {
                "Airplane mode"
            } else {
                "No connection"
            }
            return s2
        } else {
            return s
        }
    }

    /**
     * The mapping in runDeferredPossible only builds items with isData true.
     */
    private class DeferredStateT<T>(val data: T? = null, val isData: Boolean = false, val isLong: Boolean = false, val isDeferred: Boolean = false)
    private var deferredSubscription: Disposable? = null


    private fun logState() {
    }

    /**
     * Publishes DONE with the given data without running any Observable.
     */
    fun set(data: T?) {
        value = Request(RequestState.DONE, data, null)
    }

    fun progress() {
        inProgress()
    }

    fun error404() {
        error(ErrorUtils.SUBSTRING_404)
    }

    fun errorCustom(message: String) {
        error(message)
    }
}
