package com.welvofen.privirel.ng.model;

/**
 * Interface of class which id is used to identify it.
 */

public interface Identifiable {

    /**
     * This id identifies the implementing object.
     */
    String getId();
}
