// Stand-in for the Mintegral SDK's bidding entry point (com.mbridge.msdk.mbbid.out): see
// com/mbridge/msdk/MBridgeSDK.kt.
package com.mbridge.msdk.mbbid.out

import android.content.Context
import com.mbridge.msdk.out.MBridgeSDKFactory
import java.util.UUID

object BidManager {
    /** The buyer id a bid request carries; null before init. */
    @JvmStatic fun getBuyerUid(context: Context): String? =
        MBridgeSDKFactory.getMBridgeSDK().appId?.let { "$it:${UUID.randomUUID()}" }
}
