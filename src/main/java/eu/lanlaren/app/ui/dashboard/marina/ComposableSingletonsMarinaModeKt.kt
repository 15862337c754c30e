/*
 * Holds four prebuilt composable lambdas kept in static fields, so every caller reuses the same
 * instances: two 22dp icons tinted BrandBlue and two button bodies that each lay out an icon, a
 * spacer and a label in a row.
 */
package eu.lanlaren.app.ui.dashboard.marina

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import eu.lanlaren.app.R

/** Shared composable lambdas used by MarinaMode. */
internal object ComposableSingletonsMarinaModeKt {
    /**
     * The null content description leaves this icon with no accessibility label.
     */
    @JvmField
    val patientIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Person,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = BrandBlue
        )
    }

    /**
     * Same size and tint as patientIcon, but drawn from a drawable resource.
     */
    @JvmField
    val officerIcon: @Composable () -> Unit = {
        Icon(
            painterResource(R.drawable.ic_stethoscope),
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = BrandBlue
        )
    }

    /**
     * The RowScope receiver means it fits only row-based slots, such as a button's content lambda.
     */
    @JvmField
    val startButtonContent: @Composable RowScope.() -> Unit = {
        Icon(painterResource(R.drawable.ic_play), null, Modifier.size(24.dp))
        Spacer(Modifier.width(10.dp))
        Text("Start", fontWeight = FontWeight.Medium, style = MaterialTheme.typography.titleMedium)
    }

    /**
     * Smaller than the start content, with an 18dp icon and a 6dp gap.
     */
    @JvmField
    val skipStageButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.SkipNext, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Skip Stage", fontWeight = FontWeight.SemiBold)
    }
}
