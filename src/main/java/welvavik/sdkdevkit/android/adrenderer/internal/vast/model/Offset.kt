/*
 * Models an offset that is either an absolute time in milliseconds or a percentage, and each
 * variant is parcelable on its own. Each variant writes only its bare number, a long for Time and
 * an int for Percents, so reading must use the CREATOR of the variant that was written. The sealed
 * base declares no CREATOR of its own.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.vast.model

import android.os.Parcel
import android.os.Parcelable

sealed class Offset : Parcelable {

    class Time(val millis: Long) : Offset() {

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeLong(millis)
        }

        override fun describeContents(): Int = 0

        class Creator : Parcelable.Creator<Time> {
            override fun createFromParcel(parcel: Parcel): Time {
                return Time(parcel.readLong())
            }

            override fun newArray(size: Int): Array<Time?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Time> = Creator()
        }
    }

    /**
     * The int is stored without a range check, so values below 0 or above 100 pass through
     * unchanged.
     */
    class Percents(val percents: Int) : Offset() {

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(percents)
        }

        override fun describeContents(): Int = 0

        class Creator : Parcelable.Creator<Percents> {
            override fun createFromParcel(parcel: Parcel): Percents {
                return Percents(parcel.readInt())
            }

            override fun newArray(size: Int): Array<Percents?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Percents> = Creator()
        }
    }
}
