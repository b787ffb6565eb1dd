// Stand-in for the maker's ad service (obdeno.ads), which is not to be had here: it loads and shows no ads.
package obdeno.ads

import android.content.Context

object AdFactoryInterstitial {

    fun setInterstitialAdUnitId(adUnitId: String) {}

    fun initAds(context: Context) {}

    fun showInterstitialAd() {}
}
