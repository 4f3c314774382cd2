/*
 * Carries AdVastTracker's four tracking URL lists across a Parcel, with null meaning a list that
 * was absent or has already been sent. Writing and reading both follow the same order:
 * impressions, close, errors, clicks.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.vast.render.ad

import android.os.Parcel
import android.os.Parcelable

class AdVastTrackerState(
    val impressions: List<String>?,
    val close: List<String>?,
    val errors: List<String>?,
    val clicks: List<String>?
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // writeStringList stores a null list as length -1, and createStringArrayList reads that
        // back as null, so a list that was already sent stays null after restore instead of
        // becoming empty.
        out.writeStringList(impressions)
        out.writeStringList(close)
        out.writeStringList(errors)
        out.writeStringList(clicks)
    }

    class Creator : Parcelable.Creator<AdVastTrackerState> {
        override fun createFromParcel(parcel: Parcel) = AdVastTrackerState(
            impressions = parcel.createStringArrayList(),
            close = parcel.createStringArrayList(),
            errors = parcel.createStringArrayList(),
            clicks = parcel.createStringArrayList()
        )

        override fun newArray(size: Int): Array<AdVastTrackerState?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AdVastTrackerState> = Creator()
    }
}
