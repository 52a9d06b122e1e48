/*
 * Inflates the activity_linkedin_oauth2 layout and nothing more; it reads no intent data and sets
 * no result.
 */
package com.welrinix.cards.ui.screens

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.welrinix.cards.R

class LinkedinOAuth2Activity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_linkedin_oauth2)

    }

}
