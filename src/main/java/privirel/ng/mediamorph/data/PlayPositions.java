package privirel.ng.mediamorph.data;

import java.util.List;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;

/**
 * A list of play positions, embedded or linked as "playpositions".
 */
@HalResource
public class PlayPositions {
    private PlayPositionsAsyncResource playpositions;

    public AsyncResource<List<PlayPosition>> getPlaypositions() {
        return playpositions;
    }
}
