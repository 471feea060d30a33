package io.github.solvolor.glucose.installer

import io.github.solvolor.glucose.host.Screen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InstallerTest {
    @Test
    fun `the start screen shows the five steps`() {
        val text = Screen.text(Screen.open(MainActivity::class.java))
        for (step in listOf("1. Find my watch", "2. Pair", "3. Identify my watch", "4. Install or update", "5. Finish")) {
            assertTrue(step, step in text)
        }
    }
}
