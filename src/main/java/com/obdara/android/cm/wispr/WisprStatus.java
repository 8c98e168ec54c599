/*
 * Carries WISPr login state, error text, network names and logout URLs between Android components
 * as a Parcelable. writeToParcel and readFromParcel must handle the same fields in the same order,
 * because a Parcel is read back sequentially. CREATOR rebuilds instances through the private
 * parcel constructor.
 */
package com.obdara.android.cm.wispr;

import android.os.Parcel;
import android.os.Parcelable;

public class WisprStatus implements Parcelable {
    /**
     * These values are stored in state. They run from 0 to 7, and a new instance starts at
     * NOT_CONNECTED.
     */
    public static final int NOT_CONNECTED = 0;
    public static final int CHECKING = 1;
    public static final int LOGGING = 2;
    public static final int LOGGED = 3;
    public static final int CONNECTED = 4;
    public static final int LOGOUT = 5;
    public static final int ERROR = 6;
    public static final int NOCREDENTIALS = 7;

    public String ssid = "";
    public String errorMessage = "";
    public String logoutUrl = "";
    public int state = NOT_CONNECTED;
    String loggedInSsid = "";
    String loggedInlogoutUrl = "";
    
    public boolean operator = false;
    public String loginString = "";

    public WisprStatus() {
    }

    private WisprStatus(final Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    public void readFromParcel(final Parcel in) {
        ssid = in.readString();
        errorMessage = in.readString();
        logoutUrl = in.readString();
        state = in.readInt();
        loggedInSsid = in.readString();
        loggedInlogoutUrl = in.readString();
        // The boolean travels as an int: it is written as 1 or 0 and read back as true for any
        // non-zero value.
        operator = in.readInt() != 0;
        loginString = in.readString();
    }

    public static final Parcelable.Creator<WisprStatus> CREATOR = new Parcelable.Creator<WisprStatus>() {
        @Override
        public WisprStatus createFromParcel(final Parcel in) {
            return new WisprStatus(in);
        }

        @Override
        public WisprStatus[] newArray(final int size) {
            return new WisprStatus[size];
        }
    };

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(ssid);
        dest.writeString(errorMessage);
        dest.writeString(logoutUrl);
        dest.writeInt(state);
        dest.writeString(loggedInSsid);
        dest.writeString(loggedInlogoutUrl);
        dest.writeInt(operator ? 1 : 0);
        dest.writeString(loginString);
    }
}
