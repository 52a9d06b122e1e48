/*
 * Backs the card screen: clickImage fires the fullScreenMode trigger, and deleteCard runs the
 * repository delete through cardDeletedAction, passing a callback that logs the card_deleted event
 * to Firebase Analytics.
 */
package com.welrinix.cards.ui.screens.cards.main.card

import com.welrinix.base.BaseViewModel
import com.welrinix.base.LiveTrigger
import com.welrinix.base.mutableSet
import com.welrinix.base.network.LiveRequest
import com.welrinix.cards.data.repository.DataRepository
import com.welrinix.cards.utils.Analytics

class CardViewModel: BaseViewModel() {


    val fullScreenMode = LiveTrigger()
    val cardDeletedAction:LiveRequest<Int> = LiveRequest(obs)

    init {
        // Seeds the trigger with false so it starts outside full-screen mode.
        fullScreenMode.mutableSet(false)
    }


    fun clickImage(){
        fullScreenMode()
    }

    fun deleteCard(cardId: Int){
        cardDeletedAction.run( DataRepository.deleteCard(cardId, action = {
            Analytics.logEventFirebase(Analytics.FirebaseEventName.card_deleted)
        }))
    }


}
