/*
 * Hosts the navigation graph, sets up the ad factories on every creation, and sends an incoming
 * shared video straight to the processing screen.
 */
package obdeno.videocompressor

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import androidx.navigation.findNavController

import obdeno.ads.AdFactoryBanner
import obdeno.ads.AdFactoryInterstitial

class MainActivity : AppCompatActivity(R.layout.activity_main) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initAds()

        // A shared video skips the entry screen and goes straight to processing. Other launches
        // stay on the default start destination, and a recreated activity keeps its restored one.
        when(intent?.action) {
            Intent.ACTION_SEND -> {
                // The prefix check accepts any video subtype, such as video/mp4. A missing type
                // compares null with true and is ignored.
                if (savedInstanceState == null && intent.type?.startsWith("video/") == true) {
                    // Uses the same videoUri key as the entry screen, and a share without
                    // EXTRA_STREAM passes null.
                    val bundle = bundleOf("videoUri" to intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM))
                    findNavController(R.id.nav_host_fragment).navigate(R.id.action_Entry_to_VideoProcessing, bundle)
                }
            }
        }

    }

    private fun initAds() {
        // Unit ids come from string resources and are set before either factory is initialised
        // with the application context.
        AdFactoryInterstitial.setInterstitialAdUnitId(getString(R.string.before_background_ad_unit_id))
        AdFactoryBanner.setFragmentBannerAdUnit(getString(R.string.fragment_banner_ad_unit_id))
        AdFactoryBanner.setLoadingBannerAdUnit(getString(R.string.loading_ad_unit_id))
        AdFactoryInterstitial.initAds(applicationContext)
        AdFactoryBanner.initAds(applicationContext)
    }
}
