/*
 * Names the custom dimensions used by the analytics code, each with a fixed integer index. Because
 * the index is set explicitly per constant, reordering the constants leaves getIndex unchanged,
 * while editing a number changes what is reported for that dimension.
 */
package com.welvofen.privirel.ng.analytics;

public enum CustomDimension
{
    STB(1),
    NETPVR(2),
    SVOD_LIBRARY(3),
    ROOTED_DEVICE(4),
    PAYTV(5),
    EXPERIENCE_LEVEL(6),
    PLAYER_TYPE(7),
    AITIO_SUBSCRIBED(8),
    LASTENSUOSIKIT_SUBSCRIBED(9),
    HBO_SUBSCRIBED(10),
    EXPERIMENT_ID(11),
    CONTENT_TYPE(13),
    CONTENT_SOURCE(14),
    USER_SERVICES(15),
    STRONGLY_AUTHENTICATED(16),
    USER_ID(17),
    CONTENT_CATEGORY(19),
    HIGHLIGHTED(20),
    LOGGED_IN_USING_ELISA_ID(21),
    LOGGED_IN_USING_MOBILE_ID(22),
    CONTENT_NAME(23),
    TELEVISION(24),
    CMORE_SUBSCRIBED(25),
    NOT_LOGGED_IN(26),
    MEDIAMORPH(27),
    RENTED(28),
    LANGUAGE(29),
    CONTENT_ID(30),
    CONTENT_SUBTYPE(31),
    CONTAINER_ID(32),
    CONTAINER_NAME(33),
    CONTAINER_TYPE(34),
    AUDIO_LANGUAGE(35),
    AUDIO_CHANNELS(36),
    SUBTITLE_LANGUAGE(37),
    SUBTITLE_FONT_SIZE(38),
    PLAYBACK_SPEED(39),
    PLAYER_RESOLUTION(40),
    INTERACTION_METHOD(41),
    CONTAINER_SCREEN(42),
    UI_THEME(43);

    private final int index;

    CustomDimension(int index)
    {
        this.index = index;
    }

    /**
     * Package-private, so only classes in this analytics package can read the index.
     */
    int getIndex()
    {
        return index;
    }
}
