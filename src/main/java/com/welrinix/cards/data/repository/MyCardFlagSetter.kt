package com.welrinix.cards.data.repository

import com.welrinix.cards.data.models.API_Card

internal class MyCardFlagSetter(private val value: Boolean): (API_Card) -> Unit {
    override fun invoke(it: API_Card) {
        // Sets isMyCard on every card passed in to the fixed constructor value.
        it.isMyCard = value
    }

}
