/*
 * Shows FullscreenFragment in a bare fullscreen activity with shared-element transitions. onCreate
 * requests content transitions before super, sets the layout, hides the system bars and adds the
 * fragment. The back button and the fragment's close action both go to close(), which restores the
 * bars and finishes through the exit transition. Navigation and action-bar members from
 * BaseActivity are left inert.
 */
package com.welrinix.cards.ui.screens.fullscreen

import android.os.Bundle
import android.transition.AutoTransition
import android.view.View
import android.view.Window
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.welrinix.base.BaseActivity
import com.welrinix.base.setupSharedTransitionAnimations
import com.welrinix.cards.R
import com.welrinix.cards.ui.screens.cards.fullscreen.fragment.FullscreenFragment

class FullscreenSimpleActivity : BaseActivity(R.layout.activity_simple_fullscreen) {

	//I'm not going to use navigation from this layout
	override val navHostFragment: NavHostFragment
		get() = TODO("not implemented NavHostFragment")
	/**
	 * Like navHostFragment, this getter throws NotImplementedError when read.
	 */
	override val nav: NavController
		get() = TODO("not implemented NavController")

	/**
	 * true hides the status and navigation bars in immersive mode; false keeps the layout full
	 * height but lets the bars show again.
	 */
	fun customFullScreen(set: Boolean) {
		if (set) { //enableFullScreen
			this.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide navigation bar
					or View.SYSTEM_UI_FLAG_FULLSCREEN      // Hide status bar
					or View.SYSTEM_UI_FLAG_IMMERSIVE)
		} else {                //disableFullScreen
			this.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
		}

	}

	override fun onCreate(savedInstanceState: Bundle?) {
		//above super!
		setupAnimations()
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_simple_fullscreen)
		customFullScreen(true)
		addFragment()
	}

	/**
	 * Must run before super.onCreate and setContentView, since window.requestFeature is rejected
	 * once the window has content.
	 */
	private fun setupAnimations() {
		window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)

		window.sharedElementEnterTransition = AutoTransition()
		window.sharedElementExitTransition = AutoTransition()

		setupSharedTransitionAnimations(accelerate = true)
	}

	override fun onBackPressed() {
		close()
	}

	/**
	 * Restores the bars first, then finishes through the shared-element exit transition.
	 */
	fun close() {
		customFullScreen(false)
		finishAfterTransition()
	}

	override fun hideActionBar() {
	}

	override fun showActionBar() {
	}

	override fun occupyActionBar(occupy: Boolean) {
	}

	override fun updateNavigateUpButtonState(id: Int?) {
	}

	override fun onResume() {
		super.onResume()
		com.welrinix.cards.utils.Analytics.setScreen(this, com.welrinix.cards.utils.Analytics.Screen.FullscreenCard)
	}

	private fun addFragment() {
		val fragment = FullscreenFragment.newInstance()
		fragment.customCloseAction = {
			close()
		}
		supportFragmentManager.beginTransaction().apply {
			add(R.id.frame_root, fragment)
			commit()
		}
	}
}
