/*
 * Turns one JSON request from the web layer into a single call on IntGameBridge, picked by the
 * request's "methodName", and returns that call's result as text. Arguments are positional strings
 * from the "parameters" array. Some are converted with ValueUtils before the call. Several
 * outcomes collapse to an empty string: the literal "undefined", malformed JSON, an unknown
 * method, a method returning Unit, or an exception thrown anywhere in the call.
 */
package game.bridge

import app.util.ValueUtils
import callaVio.Logger2
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses a JSON request from the web layer and forwards it to [gameCore].
 * Unknown methods return an empty string.
 */
class JsBridgeDispatcher(private val gameCore: IntGameBridge) {
    /**
     * A request such as {"methodName":"copyText","parameters":["abc"]} calls copyText("abc"). A
     * request with no "methodName" matches no branch and yields "".
     */
    fun dispatch(request: String): String {
        // JSONObject would throw on this text, so it is answered early instead of going through
        // the catch block and printing a stack trace.
        if (request == "undefined") return ""
        // The try also covers the bridge call itself, so an exception raised inside gameCore turns
        // into an empty result rather than reaching the caller.
        try {
            val jsonObject = JSONObject(request)
            // A missing or non-array "parameters" becomes an empty array, so param0 and param1
            // both fall back to "".
            val parameters = jsonObject.optJSONArray("parameters") ?: JSONArray()
            // Non-string elements come back in string form, for example the number 5 as "5".
            // Numeric bridge arguments therefore go through ValueUtils conversion.
            val param0 = if (parameters.length() > 0) parameters.optString(0) else ""
            // Branches needing a third or fourth argument read it inline with optString(2) or
            // optString(3), which return "" when the array is shorter.
            val param1 = if (parameters.length() > 1) parameters.optString(1) else ""

            val methodName = jsonObject.optString("methodName")

            // Methods whose bridge call returns nothing evaluate to Unit here, which is filtered
            // out below.
            val result: Any? = when (methodName) {
                "clearCache" -> gameCore.clearCache()
                "exitApp" -> gameCore.exitApp()
                "close" -> gameCore.close()
                "refresh" -> gameCore.refresh()
                "goBack" -> gameCore.goBack()
                "getAgentID" -> gameCore.getAgentId()

                "getChannel" -> gameCore.getChannel()
                "initAdjustID" -> gameCore.initAdjustId(param0)
                "trackAdjustEventGreeting" -> gameCore.trackEventGreeting(param0)
                "trackAdjustEventAccess" -> gameCore.trackEventAccess(param0)
                "trackAdjustEventStart" -> gameCore.trackEventStart(param0)
                "trackAdjustEventUpdated" -> gameCore.trackEventUpdated(param0)
                "trackAdjustEvent" -> gameCore.sendTrackingEvent(param0, param1)

                "getCopiedText" -> gameCore.getClipboardText()
                "getTDTargetCountry" -> gameCore.getTdTargetCountry()
                "copyText" -> gameCore.copyText(param0)

                "getBrand" -> gameCore.getBrand()
                "getNetworkState" -> gameCore.getNetworkState()
                "getDeviceID" -> gameCore.getDeviceId()
                "getAdjustDeviceID" -> gameCore.getAdjustDeviceId()
                "getIDFA" -> gameCore.getIdfa()
                "memoryInfo" -> gameCore.getMemoryInfo()
                "getDeviceInfo" -> gameCore.getDeviceInfo()
                "getSystemVersionCode" -> gameCore.getSdkVersion()
                "getGoogleADID" -> gameCore.getGoogleAdId()
                "isEmulator" -> gameCore.isEmulator()
                "getAppName" -> gameCore.getAppName()
                "getPackageName" -> gameCore.getHostPackage()
                "getClientVersionCode" -> gameCore.getClientVersionCode()

                "openApp" -> gameCore.openApp(param0, param1)
                "openOneSignalPush" -> gameCore.registerPush(param0)
                "openUrlByBrowser" -> gameCore.openUrlInBrowser(param0)
                "openUrlByWebView" -> gameCore.openUrlInWebView(param0)
                "loadUrl" -> gameCore.loadUrl(param0)
                "onWebViewLoadChanged" -> gameCore.openThirdGame(param0)

                "setCocosData" -> gameCore.savePreference(param0, param1)
                "getCocosData" -> gameCore.loadPreference(param0)
                "getCocosAllData" -> gameCore.loadAllPreferences()
                "saveGameUrl" -> gameCore.saveGameUrl(param0)
                "loginFacebook" -> gameCore.loginFacebook()
                "logoutFacebook" -> gameCore.logoutFacebook()
                "shareUrl" -> gameCore.shareUrl(param0)
                "shareToWhatsApp" -> gameCore.shareToWhatsApp(param0)
                "shareToThirdPartApp" -> gameCore.shareToThirdPartyApp(ValueUtils.toInt(param0), param1, parameters.optString(2))
                "getAccountInfo" -> gameCore.getAccountInfo()
                "preloadPromotionImage" -> gameCore.preloadPromotionImage(param0)
                "saveImage" -> gameCore.saveImage(param0)
                "synthesizePromotionImage" -> gameCore.synthesizePromotionImage(
                    param0,
                    ValueUtils.toFloat(param1), ValueUtils.toFloat(parameters.optString(2)), ValueUtils.toFloat(parameters.optString(3))
                )
                "savePromotionMaterial" -> gameCore.savePromotionMaterial(param0)
                "choosePhoto" -> gameCore.choosePhoto(param0)
                "commonData" -> gameCore.getCommonData()
                "getWalleData" -> gameCore.getWalleData(param0.ifEmpty { "cvp" })
                "amplitudeVibrator" -> gameCore.amplitudeVibrate(param0)
                "saveAccountInfo" -> gameCore.saveAccountInfo(param0)
                "setScreenOrientation" -> gameCore.setScreenOrientation(ValueUtils.toInt(param0))
                "continuedVibrator" -> gameCore.vibrate(ValueUtils.toLong(param0))

                "isHttpDnsEnable" -> gameCore.isHttpDnsEnabled()
                "isCanHotUpdate" -> gameCore.canHotUpdate()
                "isFacebookEnable" -> gameCore.isFacebookEnabled()
                "getReferID" -> gameCore.getReferId()
                "getBridgeVersion" -> gameCore.getBridgeVersion()
                "getBuildVersion" -> gameCore.getBuildVersion()
                else -> ""
            }
            // Only the method name is logged, not the arguments or the result.
            Logger2.debug("post:result,$methodName")
            // Without this check a Unit result would be returned as "kotlin.Unit".
            if (result is Unit) return ""
            // For example, a Boolean result becomes "true" or "false", and a null result becomes
            // "null".
            return result.toString()
        } catch (ex: Exception) {
            // The error is swallowed after printing, so the caller gets "" and cannot tell a
            // failure from an empty result.
            ex.printStackTrace()
        }
        // Reached only after an exception, because every non-throwing path returns inside the try.
        return ""
    }
}
