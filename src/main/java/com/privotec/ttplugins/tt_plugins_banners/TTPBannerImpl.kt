/*
 * Connects the banners feature to the plugin's service map and forwards calls between the host
 * app, Unity and a BannersController. The constructor looks up the session, lifecycle, billing,
 * remote config, configuration and app info services. It seeds a BannersConfigManager with them,
 * then builds the controller around the ad provider, Elephant, the HTTP connector factory and
 * optional analytics. After that, lifecycle callbacks and Unity requests go to the controller,
 * while no-ads purchases and remote config updates go to the config manager. Height and ILRD
 * events come back from the controller and are relayed to Unity through an optional delegate.
 */
package com.privotec.ttplugins.tt_plugins_banners

import android.util.Log

import com.privotec.ttplugins.tt_plugins_banners.control.BannersController
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.BannersControllerInterface
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.LifecycleAction
import com.privotec.ttplugins.tt_plugins_banners.control.interfaces.VisibilityRequest
import com.privotec.ttplugins.tt_plugins_banners.interfaces.BannersHeightChangeListener
import com.privotec.ttplugins.tt_plugins_banners.interfaces.BannersIlrdListener
import com.privotec.ttplugins.tt_plugins_banners.unity.TTPUnityBannersDelegate
import com.privotec.ttplugins.tt_plugins_banners.utils.BannersConfigManager
import com.privotec.ttplugins.ttpcore.TTPAppLifeCycleMgr
import com.privotec.ttplugins.ttpcore.TTPServiceManager
import com.privotec.ttplugins.ttpcore.TTPSessionMgr
import com.privotec.ttplugins.ttpcore.common.TTPAppInfo
import com.privotec.ttplugins.ttpcore.common.TTPConfiguration
import com.privotec.ttplugins.ttpcore.common.TTPUtils
import com.privotec.ttplugins.ttpcore.common.httpconnector.TTPHttpConnectorFactory
import com.privotec.ttplugins.ttpcore.interfaces.Analytics
import com.privotec.ttplugins.ttpcore.interfaces.Banners
import com.privotec.ttplugins.ttpcore.interfaces.BannersUnityBridge
import com.privotec.ttplugins.ttpcore.interfaces.Billing
import com.privotec.ttplugins.ttpcore.interfaces.Elephant
import com.privotec.ttplugins.ttpcore.interfaces.RemoteConfig
import com.privotec.ttplugins.ttpcore.interfaces.adproviders.TTPAdProvider
import com.privotec.ttplugins.ttpcore.interfaces.delegates.AppLifeCycleOptionalListener
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPNoAdsItemPurchased
import com.privotec.ttplugins.ttpcore.interfaces.internal.TTPUnityMessenger

import org.json.JSONObject

/**
 * Acts both as the service exposed to callers (Banners, BannersUnityBridge) and as the listener
 * for billing, remote config, lifecycle and controller events, so every external input enters
 * through this one object.
 */
class TTPBannerImpl(serviceMap: TTPServiceManager.ServiceMap, globalConfig: JSONObject) :
    AppLifeCycleOptionalListener(), BannersUnityBridge, Banners, TTPNoAdsItemPurchased, RemoteConfig.Listener,
    BannersHeightChangeListener, BannersIlrdListener {

    companion object {
        private const val TAG = "TTPBannerImpl"
    }

    /**
     * Nullable because the session service is looked up with getService; every lifecycle call then
     * sends session number 0 when it is absent.
     */
    private val sessionManager: TTPSessionMgr?
    private val bannersConfigManager = BannersConfigManager()
    private val bannersController: BannersControllerInterface
    private val unityDelegate: TTPUnityBannersDelegate?

    init {
        sessionManager = serviceMap.getService(TTPSessionMgr::class.java)
        Log.d(TAG, "init::")
        // ********* Init services specific data ********* //

        // AppLifeCycleMgr
        serviceMap.getService(TTPAppLifeCycleMgr::class.java)?.register(this)
        // Billing
        serviceMap.getService(Billing::class.java)?.let {
            // Registering before checking means later purchases are reported too, while the check
            // just below covers a purchase that was already made.
            it.registerNoAdsItemPurchasedListener(this)
            if (it.isNoAdsItemPurchased()) {
                // Runs before setInitialConfigs and before bannersController is assigned; this
                // works because noAdsPurchased only touches bannersConfigManager, which its field
                // initializer has already created.
                noAdsPurchased(true)
            }
        }
        // RemoteConfig
        serviceMap.getService(RemoteConfig::class.java)?.addListener(this)

        // Config
        val configuration = serviceMap.getService(TTPConfiguration::class.java)!!
            .getConfiguration(BannersConfigManager.BANNERS_JSON_CONFIG_NAME)
        // The feature section is read from the configuration service under
        // BANNERS_JSON_CONFIG_NAME and handed over together with the constructor's global config.
        bannersConfigManager.setInitialConfigs(configuration, globalConfig)

        // Get AppCacheDir
        val appInfo = serviceMap.getService(TTPAppInfo::class.java)!!
        bannersConfigManager.setAppCacheDir(appInfo.cacheDir)
        bannersConfigManager.setAppId(appInfo.appId)

        // ********* Init controller ********* //
        val adProvider = serviceMap.getService(TTPAdProvider::class.java)!!
        // These non-null assertions make construction throw if the ad provider, Elephant, the
        // HTTP connector factory, configuration or app info is missing; only Analytics and the
        // services reached with ?. may be absent.
        val elephant = serviceMap.getService(Elephant::class.java)!!
        val httpConnectorFactory = serviceMap.getService(TTPHttpConnectorFactory::class.java)!!
        val analytics = serviceMap.getService(Analytics::class.java)

        bannersController = BannersController(elephant, httpConnectorFactory, appInfo.activity, analytics, adProvider, bannersConfigManager)
        // Null when no Unity messenger is registered; height and ILRD events are then logged and
        // dropped.
        unityDelegate = serviceMap.getService(TTPUnityMessenger::class.java)?.let {
            TTPUnityBannersDelegate(it)
        }
        // To unity
        bannersController.setHeightChangeListener(this)
        bannersController.setIlrdListener(this)
        unityDelegate?.onBannersReady()
    }

    // *************************
    // **** AppLifeCycleMgr ****
    // *************************
    override fun onResume(sessionState: TTPSessionMgr.SessionState?) {
        Log.d(TAG, "onResume:: sessionState = $sessionState")
        // RESUME is sent on every resume; NEW_SESSION follows only when the session state counts
        // as a new session, so a new session produces two controller calls in that order.
        bannersController.lifecycle(LifecycleAction.RESUME, sessionManager?.sessionNumber ?: 0)

        if (TTPSessionMgr.isNewSession(sessionState)) {
            bannersController.lifecycle(LifecycleAction.NEW_SESSION, sessionManager?.sessionNumber ?: 0)
        }
    }

    override fun onPaused() {
        Log.d(TAG, "onPaused")
        bannersController.lifecycle(LifecycleAction.PAUSE, sessionManager?.sessionNumber ?: 0)
    }

    // *************************
    // **** From UNITY *********
    // *************************
    override fun show(): Boolean {
        Log.d(TAG, "show:: called from unity")
        // Returns the controller's answer, which is true only if the banner is in a showing state
        // and some source is active after the request.
        return bannersController.requestVisibility(VisibilityRequest.SHOW)
    }

    override fun hide(): Boolean {
        Log.d(TAG, "hide:: called from unity")
        // HIDE goes through the same controller path as SHOW; the result reflects the state after
        // the request was applied.
        return bannersController.requestVisibility(VisibilityRequest.HIDE)
    }

    override fun getAdHeight(): Int {
        return bannersController.getAdHeight()
    }

    override fun requestBannerAction(action: Banners.Action, actionSource: String) {
        Log.d(TAG, "requestBannerAction:: action = $action, actionSource = $actionSource")
        // The actionSource string is passed on unchanged, so pauses and resumes from different
        // callers can be told apart by the controller.
        bannersController.environmentAction(action, actionSource)
    }

    // *************************
    // **** TTPNoAdsItemPurchased listener
    override fun noAdsPurchased(value: Boolean) {
        Log.d(TAG, "noAdsPurchased:: value = $value")
        // Only the config manager is updated here; the controller reacts through its config
        // listener rather than a direct call.
        bannersConfigManager.noAdsPurchased(value)
    }

    // *************************
    // **** RemoteConfig listener
    override fun onRemoteConfigReady(parameters: JSONObject?) {
        Log.d(TAG, "onRemoteConfigReady:: parameters = $parameters")
        // Parameters are passed on as received, including null.
        bannersConfigManager.newRemoteConfig(parameters)
    }

    // Version
    override fun getServiceVersion(): String {
        // The version literal is run through TTPUtils.parseServiceVersion before it is returned.
        return TTPUtils.parseServiceVersion("6.0.0.142.3")
    }

    // *************************
    // **** Controller related
    override fun onHeightChange(height: Int) {
        Log.d(TAG, "onHeightChange:: height = $height")
        // The controller's height is forwarded to Unity as a status change.
        unityDelegate?.onStatusChange(height)
    }

    override fun onIlrd(ilrd: JSONObject?) {
        Log.d(TAG, "onIlrd:: ilrd = $ilrd")
        unityDelegate?.onBannersILRD(ilrd)
    }
}
