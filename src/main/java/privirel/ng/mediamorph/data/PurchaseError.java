/*
 * Reads the JSON body of an HTTP 403 error into a PurchaseError with Gson, which matches JSON keys
 * to the field names. handleGeoBlockError builds on that: when the parsed type is GEO_BLOCKED it
 * returns a dialog builder with a title, a description chosen by getDescriptionResourceString and
 * a flag for whether a verification link exists. Every other case gives null, so callers must
 * check the result.
 */
package privirel.ng.mediamorph.data;

import com.welvofen.privirel.ng.ui.GeoBlockErrorDialog;
import com.welvofen.privirel.tv.R;
import com.google.gson.Gson;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

import privirel.model.Utility;

public class PurchaseError {

    private String reason;
    private String rule;
    private String allowCountry;
    private String verificationLink;
    private String message;
    private String type;

    public String getVerificationLink() {
        return verificationLink;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }

    public int getDescriptionResourceString() {
        // An empty verification link selects the geoblock text. Any other link selects the
        // user-authentication text.
        return Utility.isEmpty(verificationLink) ? R.string.error_popup_purchase_forbidden_geoblock : R.string.error_popup_purchase_forbidden_user_authentication;
    }

    public static PurchaseError parseThrowable(Throwable throwable) {
        if (throwable instanceof HttpException) {
            HttpException exception = (HttpException) throwable;
            // Only a 403 body is parsed. Any other status, any throwable other than HttpException,
            // and any parse failure end in null.
            if (exception.code() == 403) {
                ResponseBody body = exception.response().errorBody();
                Gson gson = new Gson();
                try {
                    // Every exception inside the try is swallowed, including one from a missing
                    // error body, and the method falls through to null.
                    return gson.fromJson(body.charStream(), PurchaseError.class);
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    public static GeoBlockErrorDialog.Builder handleGeoBlockError(Throwable throwable) {
        PurchaseError error = PurchaseError.parseThrowable(throwable);
        if (error != null && "GEO_BLOCKED".equals(error.getType())) {
            // The flag tests only for null. An empty but non-null link therefore passes true while
            // the description uses the geoblock text.
            GeoBlockErrorDialog.Builder dialog = new GeoBlockErrorDialog.Builder(R.string.error_popup_purchase_forbidden_title, error.getDescriptionResourceString(), error.getVerificationLink() != null);
            return dialog;
        }
        return null;
    }
}
