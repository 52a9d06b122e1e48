/*
 * Contract for adapter items: integer type and swipe identifiers.
 */
package com.welrinix.base

interface BaseAdapterItemType {
    val typeId: Int
    val swipeId: Int
}
