/*
 * Drives banner display from two state machines, two banner sources and a view host. The
 * visibility state machine receives events from lifecycle calls, Unity show and hide requests,
 * named pause and resume actions, and config updates. It answers with Commands in onStateChanged,
 * which start, pause, stop or resume both sources together. The source state machine is fed the
 * ready results that each source reports through onLoad, and it signals onSourceChange when the
 * chosen source changes. Both paths end in bannerVisualStateUpdate, which shows the active
 * source's view in the host or hides the host. Host height changes and real-source ILRD data go to
 * the listeners set from outside.
 */
package com.privotec.ttplugins.tt_plugins_banners.control

import android.app.Activity
import android.util.Log

import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.BannerControlSource
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.BannerEvent
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.BannerSourceType
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.BannersControllerInterface
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.BannersSourceChangeListener
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.BannersSourceStateInterface
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.Command
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.LifecycleAction
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.StateChangeListener
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.StateVisibilityStateInterface
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.VisibilityRequest
import com.privotec.ttplugins.tt_plugins_banners.integration.HouseBannersSource
import com.privotec.ttplugins.tt_plugins_banners.integration.RealBannersSource
import com.privotec.ttplugins.tt_plugins_banners.integration.interfaces.BannerSourceListener
import com.privotec.ttplugins.tt_plugins_banners.integration.interfaces.BannersSource
import com.privotec.ttplugins.tt_plugins_banners.interfaces.BannersHeightChangeListener
import com.privotec.ttplugins.tt_plugins_banners.interfaces.BannersIlrdListener
import com.privotec.ttplugins.tt_plugins_banners.ui.BannerViewHost
import com.privotec.ttplugins.tt_plugins_banners.ui.interfaces.BannerViewHostInterface
import com.privotec.ttplugins.tt_plugins_banners.utils.BannersConfig
import com.privotec.ttplugins.tt_plugins_banners.utils.BannersConfigListener
import com.privotec.ttplugins.tt_plugins_banners.utils.interfaces.BannersConfigManagerInterface
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.Banners
import com.privotec.ttplugins.ttpcore.interfaces.Elephant
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider

import org.json.JSONObject

internal class BannersController(
    elephant: Elephant,
    httpConnectorFactory: TTPHttpConnectorFactory,
    activity: Activity?,
    analytics: Analytics?,
    adProvider: TTPAdProvider,
    configManager: BannersConfigManagerInterface,
) : BannersControllerInterface, StateChangeListener, BannersSourceChangeListener, BannersConfigListener {

    companion object {
        private const val TAG = "BannersController"
    }

    // State machines
    private val bannersVisibilitySM : StateVisibilityStateInterface = BannersVisibilityStateMachine()
    /**
     * Decides whether REAL, HOUSE or NONE is the active source, based on the ready results passed
     * in through onReadyChanged.
     */
    private val bannersSourceSM : BannersSourceStateInterface = BannersSourceStateMachine()

    // Sources
    private val realBannersSource : RealBannersSource = RealBannersSource(adProvider, configManager, object: BannerSourceListener {
        override fun onLoad(success: Boolean) {
            Log.d(TAG, "realBannersSource.onLoad:: success = $success")
            // The success flag is tagged REAL, so the source state machine can tell this report
            // apart from the house source's.
            bannersSourceSM.onReadyChanged(success, BannerSourceType.REAL)
        }

        override fun onILRD(ilrdData: JSONObject?) {
            Log.d(TAG, "realBannersSource.onILRD:: ilrdData = $ilrdData")
            // ilrdListener is null until setIlrdListener is called, so ILRD data arriving earlier
            // is dropped.
            ilrdListener?.onIlrd(ilrdData)
        }
    })
    /**
     * The size lambda reads realBannersSource on each call, so house banners are sized from the
     * real source's current banner size.
     */
    private val houseBannersSource : BannersSource = HouseBannersSource(
        elephant, httpConnectorFactory, activity, analytics, configManager, { realBannersSource.getBannerSize() },
        object: BannerSourceListener {
            override fun onLoad(success: Boolean) {
                Log.d(TAG, "houseBannersSource.onLoad:: success = $success")
                bannersSourceSM.onReadyChanged(success, BannerSourceType.HOUSE)
            }

            // ILRD from house banners is ignored; only real banners reach ilrdListener.
            override fun onILRD(ilrdData: JSONObject?) {}

        }
    )

    // Host UI
    private val bannerViewHost : BannerViewHostInterface = BannerViewHost(
        activity, configManager, { height ->
            Log.d(TAG, "bannerViewHost.heightChange:: height = $height")
            // The same late-binding rule applies here: height changes reported before
            // setHeightChangeListener are lost.
            heightChangeListener?.onHeightChange(height)
        })

    // Outside listeners
    private var heightChangeListener : BannersHeightChangeListener? = null
    private var ilrdListener: BannersIlrdListener? = null

    init {
        Log.d(TAG, "init::")
        // Listeners are attached only after the sources and the host exist, so any callback they
        // trigger finds those fields initialized.
        configManager.addListener(this)
        bannersVisibilitySM.addListener(this)
        bannersSourceSM.addListener(this)
    }

    override fun lifecycle(action: LifecycleAction, sessionNumber: Long) {
        Log.d(TAG, "lifecycle:: action = $action, sessionNumber = $sessionNumber")
        when (action) {
            // Background is the tag for app lifecycle events; it is separate from the
            // Custom(source) tags that environmentAction uses for named pauses.
            LifecycleAction.RESUME -> bannersVisibilitySM
                .dispatch(BannerEvent.Resume(BannerControlSource.Background))
            LifecycleAction.PAUSE -> bannersVisibilitySM
                .dispatch(BannerEvent.Pause(BannerControlSource.Background))
            // A new session only notifies the house source; the visibility state machine gets no
            // event.
            LifecycleAction.NEW_SESSION -> houseBannersSource.onNewSession(sessionNumber)
        }
    }

    override fun requestVisibility(request: VisibilityRequest): Boolean {
        Log.d(TAG, "requestVisibility:: request: $request")
        when (request) {
            VisibilityRequest.SHOW -> bannersVisibilitySM.dispatch(BannerEvent.RequestShow)
            VisibilityRequest.HIDE -> bannersVisibilitySM.dispatch(BannerEvent.RequestHide)
        }

        // Read after dispatch, so the result reflects the request just applied. For example, SHOW
        // while no source has loaded gives false even if the machine is now showing.
        return bannersVisibilitySM.isShowingState() && bannersSourceSM.currentSource() != BannerSourceType.NONE
    }

    override fun getAdHeight(): Int {
        return bannerViewHost.getHeight()
    }

    override fun environmentAction(action: Banners.Action, source : String) {
        Log.d(TAG, "environmentAction:: action = $action, source = $source")
        when (action) {
            // Each caller's source string becomes its own Custom tag on the pause or resume event.
            Banners.Action.PAUSE -> bannersVisibilitySM.dispatch(BannerEvent.Pause(BannerControlSource.Custom(source)))
            Banners.Action.RESUME -> bannersVisibilitySM.dispatch(BannerEvent.Resume(BannerControlSource.Custom(source)))
        }
    }

    override fun setHeightChangeListener(listener: BannersHeightChangeListener?) {
        heightChangeListener = listener
    }

    override fun setIlrdListener(listener: BannersIlrdListener?) {
        ilrdListener = listener
    }

    override fun onConfigUpdate(newConfig: BannersConfig) {
        Log.d(TAG, "onConfigUpdate:: newConfig = $newConfig")
        // Both flags are dispatched on every update, each with its own tag. With noAds=false and
        // disable=true, the dispatches are Enable(NoAds) followed by Disable(Remote).
        if (newConfig.noAds) {
            bannersVisibilitySM.dispatch(BannerEvent.Disable(BannerControlSource.NoAds))
        } else {
            bannersVisibilitySM.dispatch(BannerEvent.Enable(BannerControlSource.NoAds))
        }

        if (newConfig.disable) {
            bannersVisibilitySM.dispatch(BannerEvent.Disable(BannerControlSource.Remote))
        } else {
            bannersVisibilitySM.dispatch(BannerEvent.Enable(BannerControlSource.Remote))
        }
    }

    // ***************
    // StateChangeListener
    // ***************
    override fun onStateChanged(command: Command) {
        Log.d(TAG, "onStateChanged:: command = $command")
        // These are independent checks in the order start, pause, stop, resume. A command for
        // which several predicates hold runs each matching step, and both sources always get the
        // same step.
        if (command.isStart()) {
            realBannersSource.activateSource()
            houseBannersSource.activateSource()
        }

        if (command.isPause()) {
            realBannersSource.pauseSource()
            houseBannersSource.pauseSource()
        }

        if (command.isStop()) {
            realBannersSource.deactivateSource()
            houseBannersSource.deactivateSource()
        }

        if (command.isResume()) {
            realBannersSource.resumeSource()
            houseBannersSource.resumeSource()
        }

        // The view is refreshed after every command, even one that matched none of the checks.
        bannerVisualStateUpdate()
    }

    // ***************
    // BannersSourceChangeListener
    // ***************
    override fun onSourceChange(newSource: BannerSourceType) {
        Log.d(TAG, "onSourceChange:: newSource = $newSource")
        // A change of source alone can switch the displayed view without any change in visibility
        // state.
        bannerVisualStateUpdate()
    }

    private fun bannerVisualStateUpdate() {
        if (bannersVisibilitySM.isShowingState()) {
            Log.d(TAG, "bannerVisualStateUpdate:: banner should be showing, will show active source")
            // If the active source returns a null view, the let chain also yields null and falls
            // through to the hide branch below.
            currentActiveSource()?.let { source ->
                source.getBannerView()?.let { bannerView ->
                    bannerViewHost.displayBanner(bannerView, source.getBannerSize())
                }
            } ?: run {
                Log.d(TAG, "bannerVisualStateUpdate:: banner should be showing but no active source, will hide")
                bannerViewHost.hide()
            }
        } else {
            Log.d(TAG, "bannerVisualStateUpdate:: banner should not be showing, will hide")
            bannerViewHost.hide()
        }
    }

    /**
     * Maps the source state machine's current type to the matching source object, with NONE giving
     * null; the when covers all three values.
     */
    private fun currentActiveSource() : BannersSource? {
        return when (bannersSourceSM.currentSource()) {
            BannerSourceType.REAL -> {
                Log.d(TAG, "currentActiveSource: REAL")
                realBannersSource
            }
            BannerSourceType.HOUSE -> {
                Log.d(TAG, "currentActiveSource:: HOUSE")
                houseBannersSource
            }
            BannerSourceType.NONE -> {
                Log.d(TAG, "currentActiveSource: NONE")
                null
            }
        }
    }
}
