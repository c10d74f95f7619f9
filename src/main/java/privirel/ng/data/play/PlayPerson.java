package privirel.ng.data.play;

import java.io.Serializable;

/**
 * A person in the credits of a catch-up programme.
 */
public class PlayPerson implements Serializable {
}
