/*
 * Holds fixed composable lambdas for the report screen: dialog titles, body texts, button labels,
 * icons and button contents. Each is a val on an object, so it is built once and the same instance
 * is handed to callers on every recomposition. Lambdas with a RowScope receiver can only run
 * inside a row-scoped slot, such as a button's content. The colours and typography are read from
 * MaterialTheme only when a lambda is composed, so they follow whichever theme is active at that
 * point.
 */
package eu.lanlaren.app.ui.report

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared, state-free composable content used by the report screen's dialogs, top bar and buttons.
object ComposableSingletonsReportScreenKt {

    internal val closeDialogTitle: @Composable () -> Unit = {
        Text("Close this report?")
    }

    /**
     * Confirm label for the close dialog, which pairs with closeDialogTitle and closeDialogText.
     */
    internal val closeDialogConfirm: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    /**
     * This has the same wording as newReportDialogDismiss but is a separate instance, so one label
     * can change without affecting the other.
     */
    internal val closeDialogDismiss: @Composable RowScope.() -> Unit = {
        Text("Keep editing")
    }

    internal val newReportDialogTitle: @Composable () -> Unit = {
        Text("Start a new report?")
    }

    /**
     * This warning goes with newReportDialogConfirm. It is the only text here that says data will
     * be deleted.
     */
    internal val newReportDialogText: @Composable () -> Unit = {
        Text("This report and its recording are deleted from this device. Download or email the PDF first if you still need it.")
    }

    internal val newReportDialogConfirm: @Composable RowScope.() -> Unit = {
        Text("Start new")
    }

    internal val newReportDialogDismiss: @Composable RowScope.() -> Unit = {
        Text("Keep editing")
    }

    internal val closeDialogText: @Composable () -> Unit = {
        Text("It stays saved on this device, and you can come back to it. Nothing reaches shore until you download or email the PDF.")
    }

    internal val draftDialogText: @Composable () -> Unit = {
        Text("Marina closed before this report was sent. You can pick it up where you left off, or start a new one.")
    }

    internal val draftDialogResume: @Composable RowScope.() -> Unit = {
        Text("Resume")
    }

    /**
     * The error colour marks starting over as the destructive choice, set against
     * draftDialogResume.
     */
    internal val draftDialogStartNew: @Composable RowScope.() -> Unit = {
        Text(text = "Start new", color = MaterialTheme.colorScheme.error)
    }

    internal val topBarTitle: @Composable () -> Unit = {
        Text(text = "Medical Report", color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold)
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
    }

    /**
     * The error tint matches the deletion warning in newReportDialogText.
     */
    internal val newReportIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Delete, contentDescription = "Start a new report", tint = MaterialTheme.colorScheme.error)
    }

    /**
     * The icon has no content description because the "Email PDF" text beside it already labels
     * the button for accessibility.
     */
    internal val emailPdfButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Email, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text("Email PDF", fontWeight = FontWeight.SemiBold)
    }

    internal val emailSentTitle: @Composable () -> Unit = {
        Text("Email Sent")
    }

    internal val emailSentConfirm: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    internal val editDialogConfirm: @Composable RowScope.() -> Unit = {
        Text("OK")
    }

    internal val editDialogDismiss: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * The icon and the text both use onSurfaceVariant, so the whole button reads as one muted
     * action. The description is null because the text names the action.
     */
    internal val useMyLocationContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.MyLocation, null, modifier = Modifier.size(16.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(text = "Use my location", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
    }

    internal val searchingPortsText: @Composable () -> Unit = {
        Text("Searching ports…")
    }
}
