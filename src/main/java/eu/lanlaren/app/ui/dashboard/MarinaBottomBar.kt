/*
 * Draws the dashboard's bottom tab bar from a fixed list of labelled icons, plus a small tinted
 * icon for the translator's pill. The bar keeps no state: the caller owns the selected index, an
 * item is highlighted when that index equals its list position, and a tap only reports an index
 * back. The list order must therefore match the caller's tab numbering.
 */
package eu.lanlaren.app.ui.dashboard

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/** The dashboard tabs in DashboardScreen's index order: 0 interview, 1 note taker, 2 translator, 3 profile. */
private val TAB_ITEMS: List<Pair<String, ImageVector>> = listOf(
    "AI Interview" to Icons.AutoMirrored.Filled.Chat,
    "Note Taker" to Icons.Filled.EditNote,
    "Translator" to Icons.Filled.Translate,
    "Profile" to Icons.Filled.Person,
)

/** Bottom tab bar; [onSelect] gets the tapped tab's index. */
@Composable
fun MarinaBottomBar(selectedTab: Int, onSelect: (Int) -> Unit) {
    // The container is white whatever the theme says; only the selected item's icon, its label and
    // a 12%-alpha indicator take the theme's primary colour.
    NavigationBar(containerColor = Color.White) {
        // An item's position in TAB_ITEMS is both the index compared with selectedTab and the
        // index reported on a tap, so reordering the list renumbers the tabs. The icons have no
        // content description because the label beside them names the tab.
        TAB_ITEMS.forEachIndexed { index, (label, icon) ->
            NavigationBarItem(
                selected = selectedTab == index,
                onClick = { onSelect(index) },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = MaterialTheme.colorScheme.primary,
                    selectedTextColor = MaterialTheme.colorScheme.primary,
                    indicatorColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.12f),
                ),
            )
        }
    }
}

/** An icon of the translator's top-bar pill, sized and tinted like the report button's arrow. */
@Composable
fun PillIcon(imageVector: ImageVector, contentDescription: String) {
    // Fixed at 22 dp with the primary tint, so every pill icon looks the same whatever content
    // colour surrounds it.
    Icon(
        imageVector = imageVector,
        contentDescription = contentDescription,
        modifier = Modifier.size(22.dp),
        tint = MaterialTheme.colorScheme.primary,
    )
}
