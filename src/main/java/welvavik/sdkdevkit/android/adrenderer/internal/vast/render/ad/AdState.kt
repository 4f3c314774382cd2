/*
 * Packs the linear, companion and tracker state of one ad into a Parcelable so it can be written
 * to a Parcel and restored from it. writeToParcel and Creator.createFromParcel must visit the
 * fields in the same order: linear state, a presence flag and the companion state, tracker state,
 * then a presence flag and value for currentAdPart. A field added or moved on one side only would
 * make every later read land on the wrong data.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.vast.render.ad

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.parcelableCreator

import welvavik.sdkdevkit.android.adrenderer.internal.vast.render.companion.CompanionState
import welvavik.sdkdevkit.android.adrenderer.internal.vast.render.linear.LinearState

internal class AdState(
    val linearState: LinearState,
    val companionState: CompanionState?,
    val adVastTrackerState: AdVastTrackerState,
    val currentAdPart: Boolean? = null,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        linearState.writeToParcel(out, flags)
        // A nullable field is preceded by an int flag, 0 for absent and 1 for present, which
        // createFromParcel reads before deciding whether to read the value.
        if (companionState == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            companionState.writeToParcel(out, flags)
        }
        adVastTrackerState.writeToParcel(out, flags)
        // currentAdPart takes one int when null (0) and two when set, for example true is written
        // as 1 then 1, and false as 1 then 0.
        if (currentAdPart == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(if (currentAdPart) 1 else 0)
        }
    }

    class Creator : Parcelable.Creator<AdState> {
        override fun createFromParcel(parcel: Parcel): AdState {
            // Arguments are evaluated in order, so each readInt here consumes exactly the flag
            // writeToParcel wrote at that position.
            return AdState(
                linearState = LinearState.CREATOR.createFromParcel(parcel),
                companionState = if (parcel.readInt() == 0) null else parcelableCreator<CompanionState>().createFromParcel(parcel),
                adVastTrackerState = AdVastTrackerState.CREATOR.createFromParcel(parcel),
                currentAdPart = if (parcel.readInt() == 0) null else parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<AdState?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<AdState> = Creator()
    }
}
