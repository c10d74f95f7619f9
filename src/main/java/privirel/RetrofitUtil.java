/*
 * Extracts a readable error string and the HTTP status from failed Retrofit calls and uses the two
 * to decide whether the user must sign in again; the error body is parsed as JSON and its "error"
 * field is preferred.
 */
package privirel;

import com.google.gson.JsonObject;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.HttpException;

import privirel.model.GsonUtil;
import privirel.model.Utility;
import privirel.ng.restapi.ReauthRequiredException;

/**
 * Static helper class for retrieving error details from Retrofit exceptions
 */
public class RetrofitUtil {

    public static String getErrorMessage(Throwable ex) {
        if (ex instanceof ReauthRequiredException && ex.getCause() instanceof HttpException) {
            return ((ReauthRequiredException) ex).getErrorMessage();
        }
        try {
            // An IOException while reading the body is swallowed, so an unreadable body yields
            // null, as a non-HTTP throwable does.
            if (ex instanceof HttpException) return getErrorMessage((HttpException) ex);
        } catch (IOException ignored) {
        }
        return null;
    }

    public static String getErrorMessage(HttpException ex) throws IOException {
        String errorMessage = null;
        ResponseBody errorBody = ex.response().errorBody();

        if (errorBody != null) {
            // string() consumes the body stream, so read the message once and hand it to the
            // two-argument errorRequiresLogin rather than reading again.
            errorMessage = errorBody.string();
            Utility.Log.d("RetrofitUtil", "getErrorMessage: \"%s\"", errorMessage);
            JsonObject errorJson = GsonUtil.parseJsonObject(errorMessage);
            if (errorJson != null) {
                // A JSON object without an "error" key gives null here, replacing the raw text; a
                // body that is not a JSON object keeps its raw text.
                errorMessage = GsonUtil.readString(errorJson, "error");
            }
        }

        return errorMessage;
    }

    public static int getStatusCode(Throwable exception) {
        int status_code = -1;
        if (exception instanceof HttpException)
            status_code = ((HttpException) exception).code();

        return status_code;
    }

    public static boolean errorRequiresLogin(Throwable throwable) throws IOException {
        if (throwable instanceof HttpException) {
            return errorRequiresLogin(throwable, RetrofitUtil.getErrorMessage((HttpException) throwable));
        } else {
            return false;
        }
    }

    public static boolean errorRequiresLogin(Throwable throwable, String errorMessage) {
        if (throwable instanceof HttpException) {
            int status = RetrofitUtil.getStatusCode(throwable);
            // Example: 403 with "Access_Denied" gives true, 401 with "unauthorized" gives true,
            // 500 with "unauthorized" gives false; a null message always gives false.
            return (status == 401 && "UNAUTHORIZED".equalsIgnoreCase(errorMessage)) ||
                    (status >= 400 && "access_denied".equalsIgnoreCase(errorMessage));
        } else {
            return false;
        }
    }
}
