/*
 * Each invocation sets true then false, so the resting value is false.
 */
package com.welrinix.base

class LiveTrigger : SingleLiveEvent<Boolean>(){
    init {
        value = false
    }

    operator fun invoke() {
        value = true
        value = false
    }
}
