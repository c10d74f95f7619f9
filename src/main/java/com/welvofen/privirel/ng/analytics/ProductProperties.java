package com.welvofen.privirel.ng.analytics;

import java.io.Serializable;

/**
 * The product that an e-commerce analytics event is about: its id, name and type.
 */
public class ProductProperties implements Serializable {
    private final String id;
    private final String name;
    private final String type;

    public ProductProperties(String id, String name, String type) {
        this.id = id;
        this.name = name;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
