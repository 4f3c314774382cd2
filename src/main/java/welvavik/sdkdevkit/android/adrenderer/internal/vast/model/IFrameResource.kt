/*
 * Wraps one frame source string so it can be passed through a Parcel; writing and reading each
 * handle a single string and must stay in the same order.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.vast.model

import android.os.Parcel
import android.os.Parcelable

class IFrameResource(val resource: String) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(resource)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<IFrameResource> {
        override fun createFromParcel(parcel: Parcel): IFrameResource {
            return IFrameResource(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<IFrameResource?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<IFrameResource> = Creator()
    }
}
