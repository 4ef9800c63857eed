/* Stand-in for the ad service, which can't be had here: no network, a placeholder banner in each slot. */
package com.zenreria.zdzq.ad

import android.graphics.Color
import android.view.ViewGroup
import android.widget.TextView

object AdService {

    fun show(container: ViewGroup) {
        val banner = TextView(container.context)
        banner.text = "广告"
        banner.setBackgroundColor(Color.parseColor("#FFF59D"))
        banner.setPadding(24, 24, 24, 24)
        container.addView(banner)
    }
}
