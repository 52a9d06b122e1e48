/*
 * Shows a cached card full screen as QR codes and animates between two scenes of one container.
 * initViews hides the action bar, then passes the card from DataRepository.vCardCache to
 * observeOnCard. observeOnCard draws the link QR, builds both scenes once, and after one second
 * moves to the second scene. Entering that scene fills in the name and both QR codes. When that
 * transition ends, a tap is armed that returns to the first scene, and the end of the return
 * transition closes the screen.
 */
package com.welrinix.cards.ui.screens.cards.vcard

import android.graphics.Color
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.transition.AutoTransition
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionManager

import com.welrinix.base.BaseFragment
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.utils.encodeQR
import com.welrinix.cards.utils.setOnClickListenerWithLogging

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.plusAssign

import kotlinx.android.synthetic.main.fragment_vcard_scene_container.*
import kotlinx.android.synthetic.main.fragment_vcard_scene_container.view.*
import kotlinx.android.synthetic.main.fragment_vcard_scene1.*

import java.util.concurrent.TimeUnit

class Fragment : BaseFragment<ViewModel>(
    layoutId = R.layout.fragment_vcard_scene_container,
    viewModelClass = ViewModel::class.java,
    separateViewModelsFromActivity = false
) {

    private lateinit var scene0: Scene
    private lateinit var scene1: Scene

    /**
     * Undoes the action bar and full-screen changes made in initViews.
     */
    override fun onDestroy() {
        activity.showActionBar()
        activity.fullScreen(false)
        super.onDestroy()
    }

    override fun initViews() {
        activity.hideActionBar();activity.fullScreen(true)
        name.text = ""
        // The !! throws if no card was cached before this screen opened.
        DataRepository.vCardCache!!
            .observeOnCard()
    }

    override fun initActions() {
    }

    override fun initObservers() {
    }

    private fun showLinkQR(card: API_Card) {
        // A missing connectionUrl is encoded as the text "null".
        qr_code.showQR(card.connectionUrl ?: "null", 1024, resources.getColor(R.color.main_dark))
    }

    private fun showVCardQR(card: API_Card) {
        qr_code_vcard.showQR(card.vcard(), 1024)
    }

    private fun API_Card.observeOnCard() {
        setupWithCard(this)
        showLinkQR(this)
        // Scene and transition setup runs only on the first call and is reused after that.
        if (!::scene0.isInitialized) {
            // scene0 wraps the layout already inside the container, so returning to it restores
            // that view.
            scene0 = Scene(scene_container, scene_container.container)
            scene1 =
                Scene.getSceneForLayout(scene_container, R.layout.fragment_vcard_scene1, context!!)
            transitionTo1.interpolator = AccelerateDecelerateInterpolator()
            transitionTo1.setEndAction {
                // The listener is set only once the forward transition has ended, so a tap cannot
                // start the return midway; clickable_area resolves to the scene1 view at that
                // point.
                clickable_area.setOnClickListenerWithLogging {
                    TransitionManager.go(scene0, transitionTo0)
                    // Disabling the area stops further taps from starting the return transition
                    // again.
                    clickable_area.isEnabled = false
                }
            }
            transitionTo0.interpolator = DecelerateInterpolator()
            transitionTo0.setEndAction {
                close()
            }

            scene0.setExitAction {

            }
            scene1.setEnterAction {
                // Runs once scene1's layout is in the container, so the lookups below find
                // scene1's views.
                setupWithCard(this)
                name_big.text = name()
                showLinkQR(this)
                showVCardQR(this)
            }
            scene1.setExitAction {

            }
        }

        // Adds the delayed subscription to obsTimer; the scene change is delivered on the main
        // thread, where view transitions must run.
        obsTimer +=
            Observable
                .timer(1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    TransitionManager.go(scene1, transitionTo1)
                }
    }

    // Without an explicit size the QR code takes the measured width of the link QR view.
    private fun ImageView.showQR(textToEncode: String, size: Int? = null, color: Int = Color.BLACK) {
        setImageBitmap(encodeQR(textToEncode, size ?: qr_code.measuredWidth, color))
    }

    private fun setupWithCard(card: API_Card) {
    }

    // AutoTransition that runs an action once the transition has ended.
    class EndRespectTransition : AutoTransition() {

        /**
         * Defaults to a no-op; setEndAction replaces it, so only the last action set runs.
         */
        private var actionEnd: () -> Unit = {}

        init {
            addListener(object : Transition.TransitionListener {
                override fun onTransitionEnd(transition: Transition) {
                    // Reads the field when the transition ends, so an action set after
                    // construction is the one that runs.
                    actionEnd()
                }

                override fun onTransitionStart(transition: Transition) {
                }

                override fun onTransitionCancel(transition: Transition) {
                }

                override fun onTransitionPause(transition: Transition) {
                }

                override fun onTransitionResume(transition: Transition) {
                }

            })
            setDuration(500)
        }

        fun setEndAction(action: () -> Unit) {
            actionEnd = action
        }
    }

    /**
     * Created at construction, before initViews, so observeOnCard can configure them.
     */
    private val transitionTo1 = EndRespectTransition()
    internal val transitionTo0 = EndRespectTransition()

    /**
     * Each getter looks its view up on every access, so it returns the view of whichever scene
     * currently fills the container.
     */
    private val name get() = scene_container.findViewById<TextView>(R.id.name)
    private val position get() = scene_container.findViewById<TextView>(R.id.position)
    private val company get() = scene_container.findViewById<TextView>(R.id.company)
    private val image get() = scene_container.findViewById<ImageView>(R.id.image)
    private val qr_code get() = scene_container.findViewById<ImageView>(R.id.qr_code)
    private val clickable_area get() = scene_container.findViewById<View>(R.id.clickable_area)
}
