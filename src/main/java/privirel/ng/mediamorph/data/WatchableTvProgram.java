package privirel.ng.mediamorph.data;

import privirel.ng.data.Playable;

/**
 * A TV programme listed among watchables (source type "privirel-program"), with its channel.
 */
public class WatchableTvProgram extends Watchable {
    private String channelName;

    public String getChannelName() {
        return channelName;
    }

    @Override
    public Playable.ContentType getContentType() {
        return Playable.ContentType.WATCHABLE_TV_PROGRAM;
    }
}
