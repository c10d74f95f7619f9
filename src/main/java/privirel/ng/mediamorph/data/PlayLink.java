/*
 * Serializable HAL record that pairs a link to the video play details with the quality level of
 * that stream.
 */
package privirel.ng.mediamorph.data;

import java.io.Serializable;

import privirel.ng.hal.HalResource;
import privirel.ng.hal.Link;

@HalResource
public class PlayLink implements Serializable {

    private Link videoPlayDetails;
    private Quality resolution;

    public Link getVideoPlayDetails() {
        return videoPlayDetails;
    }

    public Quality getResolution() {
        return resolution;
    }
}
