// Stand-in for the maker's ad service (obdeno.ads), which is not to be had here: it loads no ads,
// and a banner is a plain view that shows the word "Ad".
package obdeno.ads

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.TextView

object AdFactoryBanner {

    fun setFragmentBannerAdUnit(adUnitId: String) {}

    fun setLoadingBannerAdUnit(adUnitId: String) {}

    fun initAds(context: Context) {}

    fun createFragmentBanner(context: Context): View = createBanner(context)

    fun createLoadingBannerAdUnit(context: Context): View = createBanner(context)

    private fun createBanner(context: Context) = TextView(context).apply {
        text = "Ad"
        gravity = Gravity.CENTER
        setBackgroundColor(Color.LTGRAY)
        setTextColor(Color.BLACK)
        minHeight = 120
    }
}
