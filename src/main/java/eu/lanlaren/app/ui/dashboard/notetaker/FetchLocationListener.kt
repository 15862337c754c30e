/*
 * Turns the first location fix into text through NoteTakerViewModel.formatLocation and hands it to
 * onResult, then stops listening.
 */
package eu.lanlaren.app.ui.dashboard.notetaker

import android.location.Location
import android.location.LocationListener
import android.location.LocationManager

internal class FetchLocationListener(
    private val lm: LocationManager,
    private val onResult: (String) -> Unit
) : LocationListener {
    override fun onLocationChanged(loc: Location) {
        NoteTakerViewModel.formatLocation(onResult, loc)
        // Unregisters after formatting, so later fixes no longer reach onResult.
        lm.removeUpdates(this)
    }
}
