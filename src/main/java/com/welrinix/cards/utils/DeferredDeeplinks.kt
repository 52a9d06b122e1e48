/*
 * Declares an empty class with no members, constructors or behavior.
 */
package com.welrinix.cards.utils

class DeferredDeeplinks
