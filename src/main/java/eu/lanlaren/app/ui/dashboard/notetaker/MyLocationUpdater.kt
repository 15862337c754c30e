/*
 * Writes a location string into the live summary. When the string parses as coordinates, the first
 * nearby port is cached and set as the nearest port, with an ETA at cruise speed. The summary is
 * then published and the port ETAs are recomputed.
 */
package eu.lanlaren.app.ui.dashboard.notetaker

import eu.lanlaren.app.util.Result

internal class MyLocationUpdater(private val viewModel: NoteTakerViewModel, private val loc: String) {
    suspend operator fun invoke() {
        try {
            var updated = viewModel.currentSummary().copy(location = loc)
            val coords = NoteTakerViewModel.parseCoords(loc)
            if (coords != null) {
                val resp = viewModel.aiRepository.nearestPorts(coords.first, coords.second)
                // A response that is not Success counts as no ports, so only the location changes.
                val nearby = (resp as? Result.Success)?.data.orEmpty()
                nearby.firstOrNull()?.let { first ->
                    viewModel.portCache[viewModel.portCode(first).trim().lowercase()] = first
                    updated = updated.copy(
                        nearestPort = viewModel.portCode(first),
                        etaNearestPort = NoteTakerViewModel.buildEta(coords, first, viewModel.cruiseSpeedKnots)
                    )
                }
            }
            viewModel.setLiveSummary(updated)
            viewModel.recomputePortEtas()
        } finally {
            // This sits in finally, so isLocating is cleared even when a call throws.
            viewModel._uiState.value = viewModel._uiState.value.copy(isLocating = false)
        }
    }
}
