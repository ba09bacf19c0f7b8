/*
 * Picks a myTarget banner AdSize from widths and heights read off the mediation data parser.
 * Server dimensions win when both are present; otherwise the local pair is used. The chosen pair
 * must fit the screen size the provider reports, then is matched to three fixed banner sizes or
 * passed to the orientation-based size factory. A missing, oversized or too-short pair yields
 * null.
 */
package com.yandex.mobile.ads.mediation.banner

import android.content.Context

import com.my.target.ads.MyTargetView.AdSize
import com.yandex.mobile.ads.mediation.base.MyTargetMediationDataParser
import com.yandex.mobile.ads.mediation.base.MyTargetScreenSizeProvider

class MyTargetAdSizeConfigurator {

    private val myTargetScreenSizeProvider = MyTargetScreenSizeProvider()

    fun calculateAdSize(context: Context, mediationDataParser: MyTargetMediationDataParser): AdSize? {
        val serverAdWidth = mediationDataParser.parseServerAdWidth()
        val serverAdHeight = mediationDataParser.parseServerAdHeight()
        val localAdWidth = mediationDataParser.parseLocalAdWidth()
        val localAdHeight = mediationDataParser.parseLocalAdHeight()
        // Server values are used only when both exist, so a lone server width is ignored. Once the
        // server pair is chosen, local values are not tried even if the later checks fail.
        return if (shouldUseServerAdSize(serverAdWidth, serverAdHeight)) {
            configureAdSize(context, serverAdWidth, serverAdHeight)
        } else {
            configureAdSize(context, localAdWidth, localAdHeight)
        }
    }

    private fun shouldUseServerAdSize(serverAdWidth: Int?, serverAdHeight: Int?): Boolean {
        return serverAdWidth != null && serverAdHeight != null
    }

    private fun configureAdSize(context: Context, adWidth: Int?, adHeight: Int?): AdSize? {
        // Example: 800x50 on a screen the provider reports as 720 wide returns null before any
        // size matching.
        return if (adWidth != null && adHeight != null && isAdInScreenBounds(context, adWidth, adHeight)) {
            calculateAdSize(context, adWidth, adHeight)
        } else {
            null
        }
    }

    private fun calculateAdSize(context: Context, adWidth: Int, adHeight: Int): AdSize? {
        return when {
            adWidth == BANNER_WIDTH_728 && adHeight == BANNER_HEIGHT_90 -> AdSize.ADSIZE_728x90
            adWidth == BANNER_WIDTH_320 && adHeight == BANNER_HEIGHT_50 -> AdSize.ADSIZE_320x50
            adWidth == BANNER_WIDTH_300 && adHeight == BANNER_HEIGHT_250 -> AdSize.ADSIZE_300x250
            // Other sizes at least 50 tall go to the orientation-based factory; for example,
            // 400x40 gives null.
            adHeight >= MIN_BANNER_HEIGHT -> AdSize.getAdSizeForCurrentOrientation(adWidth, adHeight, context)
            else -> null
        }
    }

    private fun isAdInScreenBounds(context: Context, adWidth: Int, adHeight: Int): Boolean {
        val screenWidth = myTargetScreenSizeProvider.getScreenWidth(context)
        val screenHeight = myTargetScreenSizeProvider.getScreenHeight(context)
        return adWidth <= screenWidth && adHeight <= screenHeight
    }

    companion object {
        private const val BANNER_WIDTH_728 = 728
        private const val BANNER_HEIGHT_90 = 90
        private const val BANNER_WIDTH_320 = 320
        private const val BANNER_HEIGHT_50 = 50
        private const val BANNER_WIDTH_300 = 300
        private const val BANNER_HEIGHT_250 = 250
        private const val MIN_BANNER_HEIGHT = 50
    }
}
