/*
 * Holds an access token, refresh token and lifetime in seconds, filled from JSON by Gson. The
 * nested deserializer stamps each parsed instance with the parse time as created, and every expiry
 * check measures from that time. isExpiring caches its cutoff in expiration, and expire()
 * overwrites that cutoff to force a true result.
 */
package privirel.ng.data.rapi;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;

/**
 * Authentication class holder, which holds access token, refresh token and expiration
 */
public class Authentication {

    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    private Date created;
    @SerializedName("expires_in")
    private int expiresIn;
    /**
     * Cutoff cached by isExpiring; it stays null until the first check and is then kept even if
     * created changes later.
     */
    private java.util.Date expiration;

    public Authentication(String accessToken, Date created, int expiresIn, String refreshToken) {
        this.accessToken = accessToken;
        this.created = created;
        this.expiresIn = expiresIn;
        this.refreshToken = refreshToken;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Date getCreated() {
        return created;
    }

    public void setCreated(Date created) {
        this.created = created;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    private Calendar getExpiringCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(created);
        calendar.add(Calendar.SECOND, expiresIn);
        return calendar;
    }

    private Date getExpiration() {
        return getExpiringCalendar().getTime();
    }

    /**
     * Pulls expiry back by a fraction of the lifetime: with expiresIn 3600 and 0.08, the result is
     * 288 seconds earlier, 3312 seconds after created.
     */
    private Date getExpiration(float percentageFromLast) {
        Calendar calendar = getExpiringCalendar();
        calendar.add(Calendar.SECOND, -(int) (expiresIn * percentageFromLast));

        return calendar.getTime();
    }

    public boolean isExpiring() {
        Date now = new Date();
        if (expiration == null) {
            expiration = getExpiration(0.08f);
        }
        // A current time before created, as after the clock moved back, also counts as expiring.
        return now.before(created) || now.after(expiration);
    }

    /**
     * True once fewer than the given seconds remain; expiresIn 3600 and seconds 60 give true from
     * 3540 seconds after created.
     */
    public boolean isExpiringInSeconds(int seconds) {
        Calendar calendar = getExpiringCalendar();
        calendar.add(Calendar.SECOND, -seconds);
        Date now = new Date();
        Date expiring = calendar.getTime();
        return now.before(created) || now.after(expiring);
    }

    public void expire() {
        // Sets the cached cutoff one day in the past so the next isExpiring returns true;
        // isExpiringInSeconds does not read it.
        expiration = new Date(System.currentTimeMillis() - 86_400_000L);
    }

    public static class AuthenticationDeserializer implements JsonDeserializer<Authentication> {

        @Override
        public Authentication deserialize(JsonElement element, Type type, JsonDeserializationContext context) throws JsonParseException {
            // A plain Gson instance is used so that this deserializer is not invoked again for the
            // same type.
            Authentication authentication = new Gson().fromJson(element, Authentication.class);
            authentication.setCreated(new Date());
            return authentication;
        }
    }
}
