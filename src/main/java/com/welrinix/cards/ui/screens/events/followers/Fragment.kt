/*
 * Shows organizer cards as a list where each row has follow/unfollow controls, and opens a contact
 * screen when a row is tapped. The ViewModel feeds three streams: the organizer request, the set
 * of followed ids, and the state of a single follow/unfollow request. The organizers result builds
 * adapterData and a fresh adapter over that same list. The other two streams then change Follower
 * objects in place and tell the adapter which rows to redraw. Organizers and followers may arrive
 * in either order, so each handler checks whether the other's data is already there.
 */
package com.welrinix.cards.ui.screens.events.followers

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.welrinix.base.ARG_ACTION_SHOW_EVENT_CONTACT
import com.welrinix.base.ARG_CARD_ID
import com.welrinix.base.ARG_TITLE
import com.welrinix.base.BaseAdapter
import com.welrinix.base.BaseAdapterItemType
import com.welrinix.base.BaseFragment
import com.welrinix.base.BindableViewHolder
import com.welrinix.base.network.Request
import com.welrinix.base.network.RequestState
import com.welrinix.base.observe
import com.welrinix.base.positionAtCompany
import com.welrinix.base.visible
import com.welrinix.cards.R
import com.welrinix.cards.data.models.API_Card
import com.welrinix.cards.ui.views.ContactAvatar
import com.welrinix.cards.utils.setOnClickListenerWithLogging

class Fragment : BaseFragment<ViewModel>(
    R.layout.fragment_events_followers,
    R.string.deprecated_organizers,
    viewModelClass = ViewModel::class.java
) {

    /**
     * The adapter is built over this same list object, so changing its items in place and then
     * calling a notify method is how rows get refreshed. It is replaced whenever the organizers
     * request completes.
     */
    var adapterData = ArrayList<Follower>()

    override fun initViews() {
        viewModel.viewReady()
    }

    override fun initActions() {

    }

    override fun initObservers() {
        // Each stream has its own handler. The handlers share adapterData, and none of them
        // assumes the others have already run.
        viewModel.organizers.observe(this, ::observeOnOrganizers)
        viewModel.followProcess.observe(this, ::observeOnFollowProcess)
        viewModel.followers.observe(this, ::observeOnFollowers)
    }

    private fun observeOnFollowers(data: Set<Int>) {
        // An empty list means organizers have not arrived yet, so the set is ignored here.
        // observeOnOrganizers reads it later through isFollowersReady.
        if (adapterData.size > 0) { //This means organizers list was already loaded
            adapterData.forEach {
                it.isFollowing = data.contains(it.id)
                // Clears the spinner that Follower.list sets on every row when it is built without
                // a followers set.
                it.isProgress = false
            }
            // A full refresh, because any row's follow state may have changed.
            requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter?.notifyDataSetChanged()
        }
    }

    /**
     * A null data or an unknown id gives index -1, so no row is touched.
     */
    private fun observeOnFollowProcess(request: Request<Pair<Int, Boolean>>) {
        val organizerId = request.data?.first
        val isProcessing: Boolean
        val isFollowing: Boolean

        when (request.state) {
            // bind hides both buttons while isProgress is set, so the false value of isFollowing
            // here does not show.
            RequestState.IN_PROGRESS -> {
                isProcessing = true
                isFollowing = false
            }
            RequestState.ERROR -> { // Request failed, stop processing
                // The ERROR and DONE branches both require non-null data and take the follow state
                // from its Boolean.
                isFollowing = request.data!!.second
                isProcessing = false
            }
            RequestState.DONE -> { //Operation requested successfully, set the processed value
                isFollowing = request.data!!.second
                isProcessing = false
            }
            else -> {
                isFollowing = false
                isProcessing = false
            }
        }
        // For example, DONE with (7, true) while id 7 sits at index 2 sets row 2 to following with
        // no spinner, and only that row rebinds.
        val index = adapterData.indexOfFirst { it.id == organizerId }
        if (index >= 0) {
            adapterData[index].isFollowing = isFollowing
            adapterData[index].isProgress = isProcessing
            requireView().findViewById<RecyclerView>(R.id.recycler_view)
                .adapter?.notifyItemChanged(index)
        }
    }

    private fun observeOnOrganizers(request: Request<Array<API_Card>>) {
        // The done action runs on completion. If the followers set is not ready, null is passed so
        // every row starts with a spinner. Tapping a row passes its id and the organizer title to
        // the contact destination.
        observeOnUiState(request,
            doneAction = {
                val followers =
                    if (viewModel.isFollowersReady()) viewModel.followers.value!! else null
                adapterData = Follower.list(request.data!!, followers)

                requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager =
                    LinearLayoutManager(context)

                requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = BaseAdapter(
                    activity.layoutInflater,
                    arrayOf(
                        R.layout.item_follower
                    ),
                    ::VH,
                    data = adapterData,
                    itemClickListener = { organizer ->
                        nav.navigate(
                            R.id.action_followers_to_contact,
                            bundleOf(
                                ARG_CARD_ID to organizer.id,
                                ARG_ACTION_SHOW_EVENT_CONTACT to true,
                                ARG_TITLE to R.string.deprecated_title_organizer_info
                            )
                        )
                    },
                    false
                )
            })
    }


    /**
     * A row model whose isFollowing and isProgress fields are changed in place by the fragment's
     * observers. It always uses type 0 with the single item_follower layout.
     */
    class Follower(
        val id: Int = 0,
        val name: String,
        val positionAtCompany: String,
        val company: String,
        val image: String?,
        var isFollowing: Boolean = false,
        var isProgress: Boolean = false,
        override val swipeId: Int = 0,
        override val typeId: Int = 0
    ) : BaseAdapterItemType {
        companion object {


            /**
             * The name is the company name for company cards and the person's name otherwise, with
             * null becoming "". Rows are sorted by that name. For example, followers {3} makes
             * card 3 followed with no spinner, while a null set marks every row as not followed
             * and in progress.
             */
            fun list(
                data: Array<API_Card>,
                followers: Set<Int>?
            ) =
                ArrayList(
                    data.map {
                        // The seventh argument is isProgress.
                        Follower(
                            it.id,
                            (if (it.isCompanyCard()) it.companyName else it.name()) ?: "",
                            it.positionAtCompany(),
                            it.companyName ?: "",
                            it.image,
                            followers?.contains(it.id) ?: false,
                            followers == null
                        )
                    }.sortedBy { it.name })
        }
    }


    /**
     * An inner class so the click handler can reach the fragment's viewModel.
     */
    inner class VH(view: View) : BindableViewHolder<Follower>(view) {
        override fun bind(data: Follower) = with(view) {
            findViewById<TextView>(R.id.name).text = data.name
            findViewById<TextView>(R.id.position_at_company).text = data.positionAtCompany
            // While in progress, both buttons are hidden and only the spinner shows.
            if (data.isProgress) {
                findViewById<Button>(R.id.button_follow).visible(false)
                findViewById<Button>(R.id.button_unfollow).visible(false)
                findViewById<ProgressBar>(R.id.progress).visible(true)
            } else {
                // Outside of progress, exactly one of the two buttons is visible.
                findViewById<Button>(R.id.button_unfollow)
                    .visible(data.isFollowing)
                findViewById<Button>(R.id.button_follow)
                    .visible(data.isFollowing.not())
                findViewById<ProgressBar>(R.id.progress).visible(false)
            }
            findViewById<View>(R.id.follow_unfollow_clicks)
                .setOnClickListenerWithLogging {
                    // The action follows whichever button is visible. While the spinner shows,
                    // neither button is visible, so a tap sends nothing.
                    if (findViewById<Button>(R.id.button_follow).visibility == View.VISIBLE) {
                        viewModel.follow(data.id)
                    } else if (findViewById<Button>(R.id.button_unfollow).visibility == View.VISIBLE) {
                        viewModel.unfollow(data.id)
                    }
                }
            // Crop mode is set before update, which loads the name and image.
            findViewById<ContactAvatar>(R.id.image).setCircleCrop()
            findViewById<ContactAvatar>(R.id.image).update(
                data.name, data.image, null
            )
        }
    }
}
