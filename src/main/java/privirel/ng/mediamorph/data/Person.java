/*
 * Serializable person record with name, birth data, id, images and role, plus an isDirector flag
 * that defaults to false. Only the flag has a setter, and it returns this, so a loaded person can
 * be marked and passed on in one expression.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;
import java.util.List;

public class Person implements Serializable {

    private String name;
    private Birth birth;
    private String id;
    private List<Image> personImages;
    private String role;
    private boolean isDirector = false;

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public List<Image> getPersonImages() {
        return personImages;
    }

    public Birth getBirth() {
        return birth;
    }

    public String getRole() {
        return role;
    }

    public Person setIsDirector(boolean value) {
        isDirector = value;
        return this;
    }

    public boolean isDirector() {
        return isDirector;
    }
}
