/*
 * Request body that sends the mobile number under the JSON key msisdn with an optional code; an
 * empty code is stored as null, which Gson's default settings omit.
 */
package privirel.ng.data.authentication;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class MobileIdTokenRequest {
    @SerializedName("msisdn")
    private final String mobileNumber;
    private final String spamPreventionCode;

    public MobileIdTokenRequest(String mobileNumber, String spamPreventionCode) {
        this.mobileNumber = mobileNumber;
        this.spamPreventionCode = TextUtils.isEmpty(spamPreventionCode) ? null : spamPreventionCode;
    }
}
