/*
 * Wraps one markup string so it can be passed through a Parcel; writeToParcel and createFromParcel
 * must stay in step, since each handles a single string and nothing else.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.vast.model

import android.os.Parcel
import android.os.Parcelable

class HtmlResource(val resource: String) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(resource)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<HtmlResource> {
        override fun createFromParcel(parcel: Parcel): HtmlResource {
            // Throws NullPointerException if the parcel held a null string, because the
            // constructor needs a non-null value.
            return HtmlResource(parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<HtmlResource?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HtmlResource> = Creator()
    }
}
