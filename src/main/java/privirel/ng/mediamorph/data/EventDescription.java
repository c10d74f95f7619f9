/*
 * Serializable holder of a text string paired with a language code, both readable and settable,
 * with no checks on either value.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

public class EventDescription implements Serializable {
    private String languageCode;
    private String string;

    public String getLanguageCode() {
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String getString() {
        return string;
    }

    public void setString(String string) {
        this.string = string;
    }
}
