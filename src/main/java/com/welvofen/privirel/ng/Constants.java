package com.welvofen.privirel.ng;

/**
 * Values shared across the app.
 */
public class Constants {

    /**
     * Category ids of the subscription program libraries the app supports (MetaFactory's svod
     * category ids), in the order they are offered: Play, Sport, HBO, Katsomo, C More.
     */
    public static final long[] SUBS_LIB_SUPPORTED_SUBTREE_IDS = {
            Long.MAX_VALUE - 3,
            Long.MAX_VALUE - 4,
            426,
            Long.MAX_VALUE - 1,
            Long.MAX_VALUE - 2
    };
}
