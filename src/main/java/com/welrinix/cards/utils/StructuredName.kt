package com.welrinix.cards.utils

/**
 * Wrapper for the name struct variables.
 * Used for [parseName].
 */

class StructuredName(
	val firstName: String? =null,
	val lastName: String? =null,
	val middleName: String? =null,
	val salutation: String? =null,
	val nameSuffix: String? =null
)
