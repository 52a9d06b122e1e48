/*
 * Describes one app bar icon as a drawable resource, a padding and a click action. Factories pair
 * each named icon with its drawable.
 */
package com.welrinix.cards.ui.views

import com.welrinix.cards.R

class AppBarIconOption(
    val imageResourceId: Int,
    val paddingDip: Int = 0,
    val onClick: () -> Unit = {}
) {
    // Each factory uses padding 10 and the given callback, whereas the constructor defaults to
    // padding 0 and a click action that does nothing.
    companion object {
        fun CROSS_CLOSE(onClick: () -> Unit): AppBarIconOption {
            return AppBarIconOption(R.drawable.ic_appbar_option_close, 10, onClick)
        }

        fun CROSS_CLOSE_WHITE(onClick: () -> Unit): AppBarIconOption {
            return AppBarIconOption(R.drawable.ic_appbar_option_close_white, 10, onClick)
        }

        fun BACK(onClick: () -> Unit): AppBarIconOption {
            return AppBarIconOption(R.drawable.ic_appbar_option_back, 10, onClick)
        }

        fun DONE(onClick: () -> Unit): AppBarIconOption {
            return AppBarIconOption(R.drawable.ic_appbar_option_done, 10, onClick)
        }
    }
}
