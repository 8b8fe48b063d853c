/*
 * Tests of the banner control state machines, recording what each one tells its listeners so that
 * every test can assert the whole sequence. BannersVisibilityStateMachine turns BannerEvents into
 * Commands made of a visibility, a running and a pause action. BannersSourceStateMachine picks the
 * banner source from the readiness of each source type. JUnit builds a new instance for each test,
 * so commands starts empty every time.
 */
package com.privotec.ttplugins.tt_plugins_banners.control

import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.BannerControlSource
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.BannerEvent
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.BannerSourceType
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.BannersSourceChangeListener
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.Command
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.CommandPauseAction.NONE as NO_PAUSE
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.CommandPauseAction.PAUSE
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.CommandPauseAction.RESUME
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.CommandRunningAction.NONE as NO_RUN
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.CommandRunningAction.START
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.CommandRunningAction.STOP
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.CommandVisibilityAction.HIDE
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.CommandVisibilityAction.SHOW
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ControlRulesTest {
    private val commands = mutableListOf<Command>()
    /**
     * The listener is added at construction, before any dispatch, so no command is missed.
     */
    private val visibility = BannersVisibilityStateMachine().apply { addListener { commands.add(it) } }

    @Test
    fun showNeedsNoPauseAndNoDisableSourceStartsOnceAndEdgesPauseResumeStopStart() {
        // Expected so far: Pause gives HIDE with PAUSE. RequestShow while paused gives a plain
        // HIDE and no showing state. Resume then shows, starts and resumes, and this is the only
        // START before the Disable.
        visibility.dispatch(BannerEvent.Pause(BannerControlSource.Custom("menu")))
        visibility.dispatch(BannerEvent.RequestShow)
        assertFalse(visibility.isShowingState())
        visibility.dispatch(BannerEvent.Resume(BannerControlSource.Custom("menu")))
        // Expected next: hiding pauses, and showing again resumes without a second START. Disable
        // from Remote stops. A hide while disabled is a plain HIDE. Enable starts again but stays
        // hidden after the last RequestHide.
        visibility.dispatch(BannerEvent.RequestHide)
        visibility.dispatch(BannerEvent.RequestShow)
        visibility.dispatch(BannerEvent.Disable(BannerControlSource.Remote))
        visibility.dispatch(BannerEvent.RequestHide)
        visibility.dispatch(BannerEvent.Enable(BannerControlSource.Remote))
        assertEquals(listOf(
            Command(HIDE, NO_RUN, PAUSE),
            Command(HIDE, NO_RUN, NO_PAUSE),
            Command(SHOW, START, RESUME),
            Command(HIDE, NO_RUN, PAUSE),
            Command(SHOW, NO_RUN, RESUME),
            Command(HIDE, STOP, PAUSE),
            Command(HIDE, NO_RUN, NO_PAUSE),
            Command(HIDE, START, NO_PAUSE)
        ), commands)
    }

    @Test
    fun aCommandEqualToTheStoredOneIsDropped() {
        // The second RequestHide, and an Enable with no Disable before it, are each expected to
        // add nothing, because their command equals the stored one.
        visibility.dispatch(BannerEvent.RequestHide)
        visibility.dispatch(BannerEvent.RequestHide)
        visibility.dispatch(BannerEvent.Enable(BannerControlSource.NoAds))
        assertEquals(listOf(Command(HIDE, NO_RUN, NO_PAUSE)), commands)
    }

    @Test
    fun theSourceIsRealThenHouseThenNoneAndNoneIsToldOnce() {
        val sources = BannersSourceStateMachine()
        val changes = mutableListOf<BannerSourceType>()
        sources.addListener(object : BannersSourceChangeListener {
            override fun onSourceChange(newSource: BannerSourceType) {
                changes.add(newSource)
            }
        })
        // Expected trace: REAL not ready at the start tells nothing. HOUSE ready gives HOUSE. REAL
        // ready wins over HOUSE. HOUSE going unready tells REAL again. REAL going unready leaves
        // NONE. The last call, with the source already NONE, tells nothing.
        sources.onReadyChanged(false, BannerSourceType.REAL)
        sources.onReadyChanged(true, BannerSourceType.HOUSE)
        sources.onReadyChanged(true, BannerSourceType.REAL)
        sources.onReadyChanged(false, BannerSourceType.HOUSE)
        sources.onReadyChanged(false, BannerSourceType.REAL)
        sources.onReadyChanged(false, BannerSourceType.HOUSE)
        assertEquals(listOf(BannerSourceType.HOUSE, BannerSourceType.REAL, BannerSourceType.REAL, BannerSourceType.NONE), changes)
        assertEquals(BannerSourceType.NONE, sources.currentSource())
    }
}
