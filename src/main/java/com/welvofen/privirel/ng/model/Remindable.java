/*
 * Anything a reminder can be set for: a name, start and end times, comparable and serializable.
 */
package com.welvofen.privirel.ng.model;

import java.io.Serializable;
import java.util.Date;

public interface Remindable extends Comparable<Remindable>, Serializable {
    String getName();
    Date getStartTime();
    Date getEndTime();
}
