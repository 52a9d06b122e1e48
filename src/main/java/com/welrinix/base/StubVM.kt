/*
 * Empty ViewModel with no state or behavior of its own.
 */
package com.welrinix.base

import androidx.lifecycle.ViewModel

class StubVM : ViewModel() {
}
