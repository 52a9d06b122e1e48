/*
 * States a LiveRequest publishes; the DEFERRED values come from runDeferredPossible.
 */
package com.welrinix.base.network

enum class RequestState {
    IDLE,
    IN_PROGRESS,
    ERROR,
    DONE,
    DEFERRED_LONG_WAITING,
    DEFERRED_COMPLETELY,
}
