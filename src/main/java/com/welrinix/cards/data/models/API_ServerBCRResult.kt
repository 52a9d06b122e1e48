/*
 * Pairs a card with an image rotation value, both read-only.
 */
package com.welrinix.cards.data.models

data class API_ServerBCRResult(val imageRotation: Int, val card: API_Card)
