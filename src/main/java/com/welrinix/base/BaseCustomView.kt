/*
 * Inflates layoutId into itself on construction, then requires the Context to be a BaseActivity
 * and hands it to init, throwing otherwise. Subscriptions added to obs are cleared when the view
 * leaves the window.
 */
package com.welrinix.base

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

import io.reactivex.disposables.CompositeDisposable

abstract class BaseCustomView(context: Context, attrs: AttributeSet?, val layoutId: Int) : FrameLayout(context, attrs) {

    val obs = CompositeDisposable()
    lateinit var activity: BaseActivity
        private set

    init {
        inflate(context)
    }

    private fun inflate(context: Context) {
        addView(View.inflate(context, layoutId, null))
        if (context !is BaseActivity) {
            throw RuntimeException("$context must be ${BaseActivity::class}")
        }
        init(context)
    }

    /**
     * Subclasses overriding this must call super, or activity stays uninitialized.
     */
    open fun init(activity: BaseActivity) {
        this.activity = activity
    }

    override fun onDetachedFromWindow() {
        obs.clear()
        super.onDetachedFromWindow()
    }
}
