package com.aldenor.orpheodroidui.stop.draganddrop.model

import android.os.Parcel
import android.os.Parcelable

/**
 * The saved state of an option: the optionIndex of the answer placed on it (-1 for none) and
 * whether that answer was right.
 */
class OptionRaw(val answerIndex: Int, val userAnswerIndex: Int, val isRight: Boolean) : Parcelable {

    /**
     * The write order must match the read order in CREATOR.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(answerIndex)
        parcel.writeInt(userAnswerIndex)
        // Written as 1 or 0. Any other int reads back as false.
        parcel.writeInt(if (isRight) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<OptionRaw> {
            // Reads the fields in the order writeToParcel wrote them.
            override fun createFromParcel(parcel: Parcel) =
                OptionRaw(parcel.readInt(), parcel.readInt(), parcel.readInt() == 1)

            override fun newArray(size: Int) = arrayOfNulls<OptionRaw>(size)
        }
    }
}
