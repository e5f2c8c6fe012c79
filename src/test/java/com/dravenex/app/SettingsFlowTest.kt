/*
 * Checks the settings screen and the home steppers against both the view model and the stored
 * English settings. Native graphics mode lets drawScreen render real pixels. The theme is
 * therefore checked by comparing the colour at (2, 2) with the palette's background.
 */
package com.dravenex.app

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.graphics.toArgb
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.dravenex.app.data.AppSettings
import com.dravenex.app.data.ColorTheme
import com.dravenex.app.data.DictationMode
import com.dravenex.app.data.PersistenceRepository
import com.dravenex.app.data.StudySubject
import com.dravenex.app.ui.theme.paletteFor
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsFlowTest {
    @get:Rule val rule = appComposeRule()

    @After
    fun settle() = clearStore()

    /**
     * A fresh repository reads what was actually written, not the view model's copy.
     */
    private fun stored() = await { PersistenceRepository(appContext).loadSettings(StudySubject.ENGLISH) }

    @Test
    fun settingsApplyAtOnceSurviveARestartAndReset() {
        var scenario = rule.launchApp()
        scenario.viewModel().switchSubject(StudySubject.ENGLISH)
        rule.waitForText("初中词汇")
        rule.onNodeWithContentDescription("设置").performClick()
        rule.onNodeWithText("奶油柔光").performClick()
        rule.onNodeWithText("逐词输入").performClick()
        rule.onAllNodesWithText("+")[0].performScrollTo().performClick()
        // One "+" on the first stepper of the settings screen raises the speech rate from 0.48,
        // the English rate seen after a reset, to 0.53.
        val chosen = AppSettings(speechRate = 0.53f, dictationMode = DictationMode.INTERACTIVE, colorTheme = ColorTheme.CREAM)
        rule.waitFor { stored() == chosen }
        rule.waitFor { scenario.drawScreen().getPixel(2, 2) == paletteFor(ColorTheme.CREAM).voidBg.toArgb() }

        scenario.close()
        // keepStore relaunches the app with the saved store, so the settings must come back from
        // disk.
        scenario = rule.launchApp(keepStore = true)
        assertEquals(chosen, scenario.viewModel().settings)
        rule.onNodeWithContentDescription("设置").performClick()
        rule.onNodeWithText("恢复默认设置").performScrollTo().performClick()
        // Reset stores the English defaults, written here as AppSettings with a 0.48 rate, and the
        // background returns to the coral palette.
        rule.waitFor { stored() == AppSettings(speechRate = 0.48f) }
        rule.waitFor { scenario.drawScreen().getPixel(2, 2) == paletteFor(ColorTheme.CORAL).voidBg.toArgb() }
    }

    @Test
    fun quickSteppersKeepToTheirRange() {
        val vm = rule.launchApp().viewModel()
        // Setting 5 repeats directly puts that stepper at the value that "+" is expected not to
        // pass.
        vm.updateSettings { it.copy(repeatTimes = 5) }
        rule.waitForText("5遍")
        rule.onAllNodesWithText("+")[0].performScrollTo().performClick()
        rule.onAllNodesWithText("-")[1].performScrollTo().performClick()
        rule.waitForText("2秒")
        // Repeats stay at 5 after the "+" tap, and the interval reads 2 seconds after the "-" tap.
        assertEquals(5 to 2.0, vm.settings.repeatTimes to vm.settings.intervalSec)
    }
}
