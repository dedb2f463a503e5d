/*
 * Launches LiteMainActivity without a stub server or pairing, and checks that home shows the
 * unpaired prompt and that tapping it reaches the pair screen with its connect button.
 */
package com.echo.contact.home

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.echo.contact.lite.LiteMainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LiteStartupTest {
    @get:Rule
    val rule = createAndroidComposeRule<LiteMainActivity>()

    @Test
    fun startsUnpairedOnHomeAndTapOpensPairScreen() {
        rule.onNodeWithText("未配对，点这里配对").performClick()
        rule.onNodeWithText("连接电脑").assertExists()
    }
}
