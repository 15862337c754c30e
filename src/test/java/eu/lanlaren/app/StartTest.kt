package eu.lanlaren.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun newUserStartsOnLogin() {
        compose.onNodeWithText("Sign in to your account").assertIsDisplayed()
    }
}
