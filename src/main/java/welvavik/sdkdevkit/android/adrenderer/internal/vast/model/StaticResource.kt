/*
 * Pairs a resource string with its CreativeType and makes the pair parcelable.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.vast.model

import android.os.Parcel
import android.os.Parcelable

class StaticResource(
    val resource: String,
    val creativeType: CreativeType,
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(resource)
        // The enum is stored by name, so valueOf on the read side throws IllegalArgumentException
        // if a constant is renamed between writing and reading.
        parcel.writeString(creativeType.name)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<StaticResource> {
        override fun createFromParcel(parcel: Parcel): StaticResource {
            // Fields are read in the same order writeToParcel wrote them: the resource first, then
            // the type name.
            return StaticResource(
                parcel.readString()!!,
                CreativeType.valueOf(parcel.readString()!!),
            )
        }

        override fun newArray(size: Int): Array<StaticResource?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<StaticResource> = Creator()
    }
}
