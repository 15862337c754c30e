/*
 * Wraps decoded port entries; a missing ports key yields an empty list.
 */
package eu.lanlaren.app.data.model.ai

import kotlinx.serialization.Serializable

@Serializable
data class PortsResponse(val ports: List<PortRecord> = emptyList())
