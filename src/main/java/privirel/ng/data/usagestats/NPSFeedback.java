/*
 * Builds an immutable record of a score and free-text feedback. A sender is attached only when a
 * credentials id is known. The static factory chooses the user and client type, and the private
 * constructor fixes the service and scope and stamps the session id.
 */
package privirel.ng.data.usagestats;

import privirel.model.Utility;

public class NPSFeedback {

    private final String service;
    private final String scope;
    private final int npsScore;
    private final String npsFeedback;
    private final String sessionId;
    private final User user;
    private final Boolean requiresContact;

    private NPSFeedback(int score, String feedback, User user, boolean requiresContact) {
        service = "ElisaPrivirel";
        scope = "general";
        npsScore = score;
        npsFeedback = feedback;
        // The session id is the creation time in milliseconds, so two records made in the same
        // millisecond share it.
        sessionId = String.valueOf(System.currentTimeMillis());
        this.user = user;
        // Without a user, the contact flag is stored as null rather than false, so no contact
        // preference is recorded at all.
        this.requiresContact = (user != null) ? requiresContact : null;
    }

    public static NPSFeedback of(int score, String feedback, Long credentialsId, String version,
            boolean requiresContact) {

        // A null credentials id gives no user. Otherwise the device type picks which of the two
        // client-type strings is sent.
        var user = (credentialsId != null) ? new User(
                credentialsId,
                "ENTERTAINMENTCREDENTIALS",
                Utility.isDeviceTV() ? "ANDROID_TV" : "ANDROID",
                version
        ) : null;

        return new NPSFeedback(score, feedback, user, requiresContact);
    }
}
