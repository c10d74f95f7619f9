/*
 * Holds a partner type, a partner string, a return URL and a login-required flag, and moves them
 * through an Android Parcel. writeToParcel and the Parcel constructor must write and read the four
 * fields in the same order. CREATOR is the Parcelable entry point that calls that constructor.
 */
package com.welvofen.privirel.ng.ui.partner;

import android.os.Parcel;
import android.os.Parcelable;

import privirel.model.Utility;

public class PartnerData implements Parcelable {
    private String returnUrl;
    private String partnerString;
    private PartnerType partnerType;
    private boolean userLoginRequired;

    public void setUserLoginRequired(boolean userLoginRequired) {
        this.userLoginRequired = userLoginRequired;
    }

    @Override
    public String toString() {
        return String.format("%s, partner string: %s, return url: %s", partnerType, partnerString, returnUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.returnUrl);
        dest.writeString(this.partnerString);
        // A null type is written as -1 and any other type as its ordinal, so reordering or
        // inserting PartnerType constants changes which type an existing parcel reads back.
        dest.writeInt(this.partnerType == null ? -1 : this.partnerType.ordinal());
        // Utility.writeBoolean and Utility.readBoolean must stay paired so the flag is read with
        // the encoding it was written in.
        Utility.writeBoolean(this.userLoginRequired, dest);
    }

    protected PartnerData(Parcel in) {
        this.returnUrl = in.readString();
        this.partnerString = in.readString();
        int tmpPartnerType = in.readInt();
        this.partnerType = tmpPartnerType == -1 ? null : PartnerType.values()[tmpPartnerType];
        this.userLoginRequired = Utility.readBoolean(in);
    }

    public static final Creator<PartnerData> CREATOR = new Creator<PartnerData>() {
        @Override
        public PartnerData createFromParcel(Parcel source) {
            return new PartnerData(source);
        }

        @Override
        public PartnerData[] newArray(int size) {
            return new PartnerData[size];
        }
    };
}
