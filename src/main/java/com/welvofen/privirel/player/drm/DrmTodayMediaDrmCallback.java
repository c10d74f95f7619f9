/*
 * Supplies ExoPlayer with DRM provisioning and license responses by posting to a license server
 * over HTTP. For a key request it copies any caller-supplied request properties and adds a
 * custom-data header and an auth-token header when they are not already present. It then posts the
 * DRM request bytes and decodes the base64 "license" field from the JSON reply. Merchant, token,
 * custom data and default URL are mutable state that must be set before requests. An HTTP error
 * whose reply has the server's error-message header is wrapped as a LicenseException inside the
 * callback exception.
 */
package com.welvofen.privirel.player.drm;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.drm.MediaDrmCallback;
import com.google.android.exoplayer2.drm.MediaDrmCallbackException;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import privirel.model.Utility;

public class DrmTodayMediaDrmCallback implements MediaDrmCallback {

    private static final String TAG = DrmTodayMediaDrmCallback.class.getSimpleName();

    /**
     * Keys taken out of the optional properties map to build the merchant object; removing them
     * keeps them from also being sent as headers.
     */
    private static final String MERCHANT_KEY_USERID = "userId", MERCHANT_KEY_SESSIONID = "sessionId", MERCHANT_KEY_MERCHANT = "merchant";
    private static final String UPFRONT_AUTH_TOKEN_HEADER = "x-dt-auth-token",
            MERCHANT_METADATA_HEADER = "x-dt-custom-data",
            ERROR_RESPONSE_REASON = "x-dt-error-message";

    private final HttpDataSource.Factory dataSourceFactory;
    /**
     * The caller's map itself is stored, not a copy, and the constructor removes the merchant keys
     * from it, so the caller sees its map change.
     */
    private final Map<String, String> keyRequestProperties;
    private String defaultLicenseServerUrl;
    private String token;
    private Merchant merchant;
    private String customData;

    public DrmTodayMediaDrmCallback(HttpDataSource.Factory dataSourceFactory) {
        this(null, dataSourceFactory);
    }

    public DrmTodayMediaDrmCallback(String defaultLicenseServerUrl, HttpDataSource.Factory dataSourceFactory) {
        this(defaultLicenseServerUrl, dataSourceFactory, null);
    }

    public DrmTodayMediaDrmCallback(String defaultLicenseServerUrl, HttpDataSource.Factory dataSourceFactory,
                                    Map<String, String> optionalKeyRequestProperties) {
        this.dataSourceFactory = dataSourceFactory;
        this.defaultLicenseServerUrl = defaultLicenseServerUrl;
        keyRequestProperties = optionalKeyRequestProperties;
        // Without a properties map, merchant stays null until setMerchant is called; a missing key
        // gives a null merchant field.
        if (optionalKeyRequestProperties != null) {
            Merchant merchant = new Merchant();
            merchant.setUserId(optionalKeyRequestProperties.remove(MERCHANT_KEY_USERID));
            merchant.setSessionId(optionalKeyRequestProperties.remove(MERCHANT_KEY_SESSIONID));
            merchant.setMerchant(optionalKeyRequestProperties.remove(MERCHANT_KEY_MERCHANT));

            this.merchant = merchant;
        }
    }

    @Override
    public byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmCallbackException {
        // The request bytes are turned into a string with the platform charset and appended after
        // "&" as the signedRequest parameter; the post body is empty and no extra headers are set.
        String url = request.getDefaultUrl() + "&signedRequest=" + new String(request.getData());
        return executePost(url, new byte[0], null);
    }

    public void setUpfrontAuthenticationToken(String token) {
        this.token = token;
    }

    public void setMerchant(Merchant merchant) {
        this.merchant = merchant;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }

    public String getDefaultLicenseServerUrl() {
        return defaultLicenseServerUrl;
    }

    public void setDefaultLicenseServerUrl(String defaultLicenseServerUrl) {
        this.defaultLicenseServerUrl = defaultLicenseServerUrl;
    }

    @Override
    public byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request) throws MediaDrmCallbackException {
        String url = request.getLicenseServerUrl();
        // A URL from the key request wins; an empty or null one falls back to the configured
        // default, which may itself be null.
        if (TextUtils.isEmpty(url)) {
            url = getDefaultLicenseServerUrl();
        }

        // A fresh map per request keeps the headers added below out of the shared
        // keyRequestProperties.
        Map<String, String> requestProperties = new HashMap<>();
        if (keyRequestProperties != null) {
            requestProperties.putAll(keyRequestProperties);
        }
        // A caller-supplied header wins; otherwise non-empty customData beats merchant. Example:
        // with customData "abc" and a merchant set, the header is "abc", sent unencoded.
        if (!requestProperties.containsKey(MERCHANT_METADATA_HEADER) && (merchant != null || !Utility.isEmpty(customData))) {
            // Custom data is used as is, merchant data gets encoded
            String data = !Utility.isEmpty(customData) ? customData : convertMerchantDataToBase64(merchant);
            requestProperties.put(MERCHANT_METADATA_HEADER, data);
        }

        if (!requestProperties.containsKey(UPFRONT_AUTH_TOKEN_HEADER) && !TextUtils.isEmpty(token)) {
            requestProperties.put(UPFRONT_AUTH_TOKEN_HEADER, token);
        }
        // Set last, so it always replaces any Content-Type the caller supplied.
        requestProperties.put("Content-Type", "application/octet-stream");

        byte[] data = executePost(url, request.getData(), requestProperties);

        try {
            // The reply must be JSON with a base64 "license" field, whose decoded bytes go back to
            // the DRM session; a non-JSON body or missing field raises a RuntimeException, not a
            // MediaDrmCallbackException.
            JSONObject response = new JSONObject(new String(data));
            String license = response.getString("license");
            byte[] keyBytes = Base64.decode(license, 0);
            return keyBytes;
        } catch (JSONException exception) {
            Utility.Log.e(TAG, "Error while parsing DRMtoday response: " + new String(data), exception);
            throw new RuntimeException("Error while parsing response", exception);
        }
    }

    /**
     * Uses a new data source per call, applies the headers, and reads the whole reply into memory,
     * with gzip allowed.
     */
    private byte[] executePost(String url, byte[] data, Map<String, String> requestProperties) throws MediaDrmCallbackException {
        HttpDataSource dataSource = dataSourceFactory.createDataSource();
        if (requestProperties != null) {
            for (Map.Entry<String, String> requestProperty : requestProperties.entrySet()) {
                dataSource.setRequestProperty(requestProperty.getKey(), requestProperty.getValue());
            }
        }
        Uri uri = Uri.parse(url);
        DataSpec dataSpec = new DataSpec(uri, data, /* absoluteStreamPosition= */ 0L, /* position= */ 0L,
                /* length= */ C.LENGTH_UNSET, /* key= */ null, DataSpec.FLAG_ALLOW_GZIP);
        try (DataSourceInputStream inputStream = new DataSourceInputStream(dataSource, dataSpec)) {
            return Util.toByteArray(inputStream);
        } catch (HttpDataSource.InvalidResponseCodeException exception) {
            IOException exceptionToThrow = exception;
            // Only the first value of the error header is used, mapped to a LicenseException
            // reason; without the header, the original response-code exception is the cause.
            List<String> reasons = exception.headerFields.get(ERROR_RESPONSE_REASON);
            if (!Utility.isEmpty(reasons)) {
                String reason = reasons.get(0);
                exceptionToThrow = new LicenseException(reason);
            }
            throw new MediaDrmCallbackException(
                    dataSpec, uri, exception.headerFields, /* bytesLoaded= */ 0, exceptionToThrow);
        } catch (IOException e) {
            // Other I/O failures are wrapped with no response headers.
            throw new MediaDrmCallbackException(dataSpec, uri, null, /* bytesLoaded= */ 0, e);
        }
    }

    /**
     * Serializes the merchant with Gson and encodes the JSON as URL-safe base64 with no padding or
     * line breaks; any exception leaves the result null.
     */
    private static String convertMerchantDataToBase64(Merchant dataItem) {
        String res = null;
        final Gson gson = new Gson();
        String inputData = gson.toJson(dataItem);

        try {
            res = Base64.encodeToString(inputData.getBytes("UTF-8"), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
            Utility.Log.v(TAG, "convertMerchantDataToBase64: done");
        } catch (Exception e) {
        }

        return res;
    }
}
