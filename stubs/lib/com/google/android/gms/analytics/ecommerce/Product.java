/*
 * Library stand-in: a Google Analytics v4 e-commerce product (see GoogleAnalytics).
 */
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/**
 * Only id, name, category, price and quantity, unlike the library's Product, which also takes
 * brand, variant, position, coupon and custom dimensions and metrics.
 */
public class Product {
    private final Map<String, String> values = new HashMap<>();

    public Product setId(String id) {
        values.put("id", id);
        return this;
    }

    public Product setName(String name) {
        values.put("nm", name);
        return this;
    }

    public Product setCategory(String category) {
        values.put("ca", category);
        return this;
    }

    public Product setPrice(double price) {
        values.put("pr", Double.toString(price));
        return this;
    }

    public Product setQuantity(int quantity) {
        values.put("qt", Integer.toString(quantity));
        return this;
    }

    /** The hit parameters of this product under the prefix, e.g. &pr1id. */
    public Map<String, String> build(String prefix) {
        Map<String, String> params = new HashMap<>();
        for (Map.Entry<String, String> e : values.entrySet()) {
            params.put(prefix + e.getKey(), e.getValue());
        }
        return params;
    }
}
