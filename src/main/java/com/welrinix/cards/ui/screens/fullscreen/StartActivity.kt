/*
 * Entry activity that starts App Center analytics, keeps the screen on and optionally prepares
 * shared-element enter animations before routing. A push intent of type Contact finishes it and
 * opens the cards Activity on that contact in a cleared task; otherwise it finishes and opens the
 * cards Activity directly. The same push check runs from onNewIntent for intents that arrive while
 * it is alive. When an animated entry is requested it sets DataRepository.fullscreenAnimationState
 * to ENTER for other screens to read. The companion fullScreen toggles the system bars for any
 * AppCompatActivity and is reapplied on every resume.
 */
package com.welrinix.cards.ui.screens.fullscreen

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.transition.AutoTransition
import android.transition.Visibility
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.signalr.HubConnectionBuilder
import com.welrinix.base.ARG_ACTION_ANIMATE_ENTER
import com.welrinix.base.ARG_PAGER_POSITION
import com.welrinix.base.BaseActivity
import com.welrinix.base.setupSharedTransitionAnimations
import com.welrinix.base.showAnimated
import com.welrinix.cards.R
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.data.room.DB_MainThread
import com.welrinix.cards.ui.screens.cards.Activity
import com.welrinix.cards.ui.screens.cards.fullscreen.fragment.FullscreenFragment
import org.jetbrains.anko.notificationManager
import timber.log.Timber

@Suppress("DEPRECATION")
class StartActivity : BaseActivity(R.layout.activity_fullscreen) {

	companion object {
		/**
		 * true hides the status and navigation bars in immersive mode, where an edge swipe brings
		 * them back; false lays content out behind the bars while letting them show again.
		 */
		fun fullScreen(activity: AppCompatActivity, set: Boolean) {
			if (set) { //enableFullScreen
				activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide navigation bar
						or View.SYSTEM_UI_FLAG_FULLSCREEN      // Hide status bar
						or View.SYSTEM_UI_FLAG_IMMERSIVE)
			} else {                //disableFullScreen
				activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
						View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
			}
		}
	}

	/**
	 * Set by close(); read only by enterEndAction.
	 */
	private var closeOp = false

	/**
	 * Both getters throw NotImplementedError when read, so nothing on this screen may use
	 * navigation.
	 */
	override val navHostFragment: NavHostFragment
		get() = TODO("not implemented NavHostFragment")
	override val nav: NavController
		get() = TODO("not implemented NavController")

	private var uiFlags = 0

	/**
	 * Both checks test only whether the key is present, so an extra with any value counts.
	 */
	fun actionFromMain() = intent.hasExtra(ARG_PAGER_POSITION)
	fun actionAnimateEnter() = intent.hasExtra(ARG_ACTION_ANIMATE_ENTER)

	private fun setupAnimations() {
		// window.requestFeature must run before the window's content is installed; the ENTER state
		// is stored in DataRepository, where other code can read it.
		if (actionAnimateEnter()) {
			DataRepository.fullscreenAnimationState = FullscreenAnimationState.ENTER
			window.requestFeature(Window.FEATURE_CONTENT_TRANSITIONS)

			window.sharedElementEnterTransition = AutoTransition()
			window.sharedElementExitTransition = AutoTransition()

			setupSharedTransitionAnimations(accelerate = false, enterEndAction = ::enterEndAction)
		}
	}


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		AppCenter.start(application, "APPCENTER_APP_SECRET", Analytics::class.java)
		keepScreenOn()
		setupAnimations()

		//default case - push notifications:
		if (handlePushNotification()) return

		// Reached only when handlePushNotification returned false: no intent, no extras, a type
		// other than Contact, or an id that could not be resolved.
		if (!testHasCardsInDB()) {
			navigateToMain()
			return
		}
		navigateToMain()
	}

	/**
	 * Blocks the calling thread until the DAO result arrives; true when at least one owned card
	 * exists.
	 */
	private fun testHasCardsInDB() = DB_MainThread.cardsDAO().getAllMy().blockingGet().isNotEmpty()

	/**
	 * Finishes this activity before starting the cards Activity. With animated, the cover view
	 * starts invisible and fades in, and navigate, including the fade transition, is passed as
	 * showAnimated's endAction.
	 */
	private fun navigateToMain(animated: Boolean = false) {
		val navigate = {
			this.finish()
			this.startActivity(Intent(this, Activity::class.java))
			if (animated) {
				overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out)
			}
		}
		if (animated) {
			findViewById<View>(R.id.cover).apply {
				alpha = 0f
				showAnimated(endAction = navigate)
			}
		} else {
			navigate()
		}
	}

	private fun formNotification(title: String, body: String, contactId: Int?) {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			val name = "RAPID"
			val descriptionText = "RAPID"
			val importance = NotificationManager.IMPORTANCE_DEFAULT
			val channel = NotificationChannel("CHANNEL_2", name, importance).apply {
				description = descriptionText
			}
			// Register the channel with the system
			notificationManager.createNotificationChannel(channel)
		}
		// Create an explicit intent for an Activity in your app
		val intent = Intent(this, com.welrinix.cards.ui.screens.cards.Activity::class.java).apply {
			flags = Intent.FLAG_ACTIVITY_NEW_TASK or
					Intent.FLAG_ACTIVITY_CLEAR_TASK

			putExtra("contact", contactId)
			putExtra("type", "introduce")
		}
		val pendingIntent: PendingIntent = PendingIntent.getActivity(this, contactId ?: 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
		val notification: Notification = NotificationCompat.Builder(this, "CHANNEL_2")
				.setSmallIcon(R.mipmap.ic_launcher)
				.setStyle(NotificationCompat.BigTextStyle()
						.bigText(body))
				.setContentTitle(title)
				.setContentText(body)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build()
		notificationManager.notify(-DataRepository.getNextNegativeId(), notification)
	}

	private fun addFragment() {
		val fragment = FullscreenFragment.newInstance()
		fragment.customCloseAction = {
			navigateToMain(true)
		}
		supportFragmentManager.beginTransaction().apply {
			add(R.id.frame_root, fragment)
			commit()
		}
	}

	/**
	 * Handles a push that arrives while this activity exists, then replaces intent so later reads
	 * such as actionFromMain see the new extras; the Boolean result is ignored here.
	 */
	override fun onNewIntent(intent: Intent?) {
		handlePushNotification(intent)
		super.onNewIntent(intent)
		this.intent = intent
	}

	/**
	 * Returns true only after it has finished this activity and started the cards Activity for a
	 * contact. Example: type Contact, id "0", url ending in "/90" gives id "90", then contact 90;
	 * a url with no '/' is used whole, because lastIndexOf returns -1 and the substring starts at
	 * 0.
	 */
	private fun handlePushNotification(intent: Intent? = this.intent): Boolean {
		//If other type of intents are fired from the outside: the most important clue
		//here is the "type": "Contact" part of the payload, e.g.
//		{
//			"type": "Contact",
//			"id": "90",
//			"url": null,
//			"isForeground": "False"
//		}
		if (intent == null) return false
		// Logs every extra; a null extras bundle returns false here, which guarantees the extras!!
		// below is non-null.
		Timber.w("TEST handlePushNotification").also {
			Timber.w("data: " + intent.data)
			Timber.w("action: " + intent.action)
			Timber.w("type: " + intent.type)

			intent.extras?.let {
				it.keySet().forEach { key ->
					Timber.w("KEY: " + key + " DATA: " + (it.get(key)?.toString()
							?: "null"))
				}

			} ?: return false
		}
		intent.extras!!.let {
			val type = it.getString("type") ?: ""
			var id = it.getString("id")
			if (type == "Contact" && id != null) {
				// the backend may send "id": 0 - then the id is taken from the end of the "url" param
				if (id == "0") {
					if (it.containsKey("url")) {
						id = it.getString("url")?.let {
							it.substring(it.lastIndexOf('/') + 1)
						} ?: run { return false }
					} else {
						return false
					}
				}
				//if all requirements are met
				val contactIntent = Intent(this, com.welrinix.cards.ui.screens.cards.Activity::class.java).also { intent ->
					intent.flags =
							Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
					// A non-numeric id aborts.
					intent.putExtra("contact", id.toIntOrNull() ?: return false)
					intent.putExtra("type", "introduce")
				}
				// NEW_TASK with CLEAR_TASK clears the task the cards Activity starts in, and this
				// activity is finished first.
				finish()
				startActivity(contactIntent)

				return true
			} else {
				return false
			}

		}
	}

	/**
	 * Reapplies immersive mode on each resume, before super.onResume.
	 */
	override fun onResume() {
		fullScreen(this, true)
		super.onResume()
		com.welrinix.cards.utils.Analytics.setScreen(this, com.welrinix.cards.utils.Analytics.Screen.FullscreenCard)
	}

	private fun keepScreenOn() {
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
	}

	private fun enterEndAction() {
		if (closeOp) {
		}
	}

	/**
	 * Finishes through the shared-element exit transition, then restores the bar flags with
	 * fullScreen(this, false).
	 */
	internal fun close() {
		closeOp = true
		finishAfterTransition()
		fullScreen(this, false)
	}

	/**
	 * A Visibility transition whose duration is always 0.
	 */
	class NoAnimationTransition : Visibility() {
		override fun getDuration(): Long = 0
	}

	override fun onDestroy() {
		obs.clear()
		super.onDestroy()
	}

	private fun testSignalR() {
		val hubConnectionBuilder = HubConnectionBuilder.create("Uurl")
		hubConnectionBuilder.build().send("methodName", 1, 2)
	}

	private fun testCreateNotification() {
	}

	/**
	 * The action-bar hooks from BaseActivity do nothing on this screen.
	 */
	override fun hideActionBar() {
	}

	override fun occupyActionBar(occupy: Boolean) {
	}

	override fun showActionBar() {
	}

	override fun updateNavigateUpButtonState(id: Int?) {
	}
}
