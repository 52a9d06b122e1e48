/*
 * Lets the user pick a location by typing. Each change of the text rebuilds a clickable list from
 * the known tag names and nearby place names that contain it. Place names arrive asynchronously
 * into places, and showResults merges them on every call, so the list refreshes both on typing and
 * when places arrive. Tapping a row, or Done with a non-empty query, goes through choose, which
 * delivers the text and finishes.
 */
package com.welrinix.cards.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.model.Place
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest
import com.welrinix.cards.R
import com.welrinix.cards.ui.views.LocationView
import com.welrinix.cards.utils.setOnClickListenerWithLogging
import org.jetbrains.anko.dip

/**
 * Started for result by LocationView with the current tag text in PARAM_QUERY. It lists the known
 * location tags and the nearby places that match the typed text; the chosen text goes back to
 * LocationView (through tagSelectedStream, or tagSelected when no view listens) and as the
 * PARAM_QUERY extra of the result.
 */
class LocationSearchActivity : AppCompatActivity() {

    /**
     * Nearby place names from the last successful lookup; stays empty without location permission.
     */
    private val places = arrayListOf<String>()

    /**
     * Read from the field on each use and trimmed, so rows and the Done check see the current
     * text.
     */
    private val query get() = findViewById<EditText>(R.id.location_query).text.toString().trim()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_location_search)

        findViewById<EditText>(R.id.location_query).apply {
            setText(intent.getStringExtra(LocationView.PARAM_QUERY) ?: "")
            // Puts the cursor after the prefilled text. The watcher is added after setText, so the
            // prefill triggers no showResults; onCreate calls it once itself.
            setSelection(text.length)
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) = showResults()
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            })
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE && query.isNotEmpty()) choose(query)
                // Returning true consumes every editor action; Done with an empty query then does
                // nothing.
                true
            }
        }

        showResults()
        searchPlaces()
    }

    private fun searchPlaces() {
        // No permission is requested here; without it the list holds only known tags.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return
        val client = LocationView.placesClient ?: Places.createClient(this)
        client.findCurrentPlace(FindCurrentPlaceRequest.newInstance(listOf(Place.Field.NAME, Place.Field.ADDRESS)))
            .addOnSuccessListener { response ->
                places.clear()
                // Unnamed places are dropped, and the previous names are replaced, not extended.
                places.addAll(response.placeLikelihoods.mapNotNull { it.place.name })
                showResults()
            }
    }

    private fun showResults() {
        val q = query
        // Tag names come first, then place names; distinct removes only exact duplicates, so
        // "Cafe" and "cafe" both appear.
        val candidates = (LocationView.tagsList.map { it.name } + places)
            .filter { it.isNotEmpty() && it.contains(q, ignoreCase = true) }
            .distinct()
        val results = findViewById<LinearLayout>(R.id.location_results)
        results.removeAllViews()
        // A row for the raw query comes first unless a candidate equals it ignoring case; e.g.
        // typing "cafe" with a tag "Cafe" adds no extra row.
        if (q.isNotEmpty() && candidates.none { it.equals(q, ignoreCase = true) }) {
            results.addView(resultView(getString(R.string.views_location_search_use, q), q))
        }
        candidates.forEach { results.addView(resultView(it, it)) }
    }

    private fun resultView(label: String, value: String) = TextView(this).apply {
        text = label
        textSize = 16f
        setTextColor(ContextCompat.getColor(context, R.color.RD_black))
        setPadding(dip(8), dip(12), dip(8), dip(12))
        setOnClickListenerWithLogging { choose(value) }
    }

    private fun choose(text: String) {
        val tag = LocationView.LocationTag(text)
        // The stream is used only while something observes it; otherwise the tag waits in
        // tagSelected.
        if (LocationView.tagSelectedStream.hasObservers()) LocationView.tagSelectedStream.onNext(tag)
        else LocationView.tagSelected = tag
        setResult(Activity.RESULT_OK, Intent().putExtra(LocationView.PARAM_QUERY, text))
        finish()
    }
}
