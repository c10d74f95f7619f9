/*
 * Builds an analytics label from an error type plus optional key/value parameters, which addParam
 * adds in call order and returns this so calls can be chained.
 */
package com.welvofen.privirel.player;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class PlayerErrorEvent {
    private final String type;
    private final List<Pair<String, String>> parameters;

    public PlayerErrorEvent(String type) {
        this.type = type;
        this.parameters = new ArrayList<>();
    }

    public PlayerErrorEvent addParam(String key, String value) {
        // A pair with a null key or a null value is dropped without notice.
        if (key != null && value != null) {
            Pair<String, String> param = new Pair<>(key, value);
            parameters.add(param);
        }
        return this;
    }

    /**
     * The label is the type, a comma, then the pairs joined by colons: type drm with code=42 and
     * stage=license gives drm,code=42:stage=license. With no parameters, only the type is
     * returned.
     */
    public String getAnalyticsLabel() {
        StringBuilder builder = new StringBuilder(type);
        if (!parameters.isEmpty()) {
            builder.append(',');
            boolean first = true;
            for (Pair<String, String> param : parameters) {
                if (!first) {
                    builder.append(':');
                }
                first = false;
                builder.append(param.first).append('=').append(param.second);
            }
        }
        return builder.toString();
    }
}
