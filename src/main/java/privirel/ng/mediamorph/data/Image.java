/*
 * Serializable image record that turns a templated URL into a concrete scaled image URL and
 * supplies an aspect ratio. Each size and URL field accepts two JSON spellings. getScalerImage
 * picks the URL source, finds the first width/height template in it and replaces it with actual
 * pixel values. The width-only and height-only variants pass zero for the other dimension.
 */
package privirel.ng.mediamorph.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import privirel.ng.hal.HalResource;
import privirel.ng.hal.Link;

@HalResource
public class Image implements Serializable {

    /**
     * Matches a brace-enclosed template that starts with & or ? and is followed by w,h, w or h,
     * such as {?w,h} or {&w}.
     */
    private static final Pattern IMAGE_SCALER_PATTERN = Pattern.compile("\\{[&\\?](w,h|w|h)\\}");

    @SerializedName(alternate = "width", value="origWidthPx")
    private int origWidthPx;

    @SerializedName(alternate = "height", value="origHeightPx")
    private int origHeightPx;

    @SerializedName(alternate = "url", value="templatedScalerImageHref")
    private String templatedScalerImageHref;

    private Link scalerImage;

    private String type;

    public int getOrigWidthPx() {
        return origWidthPx;
    }

    public int getOrigHeightPx() {
        return origHeightPx;
    }

    public String getType() {
        return type;
    }

    public String getScalerImage(int width, int height) {
        // Prefers the direct templated href and falls back to the scaler link; the result is null
        // when both are null.
        String imgUrl = templatedScalerImageHref == null
                ? (scalerImage == null ? null : scalerImage.getHrefWithTemplates())
                : templatedScalerImageHref;

        if(imgUrl != null) {
            Matcher matcher = IMAGE_SCALER_PATTERN.matcher(imgUrl);
            if (matcher.find()) {
                String currentTemplate = matcher.group();

                // Tries to keep the format of the original scale template. Probably works, because
                // it looks like there are only two forms of templates (question mark or ampersand at
                // the start). So we only need to preserve the first character from the template.
                StringBuilder replacementTemplate = new StringBuilder(Character.toString(currentTemplate.charAt(1)));

                // A height of zero or less is checked first, so getScalerImage(0, 0) yields w=0.
                // Example: {?w,h} with width 300 and height 0 becomes ?w=300, and with 300 and 200
                // it becomes ?w=300&h=200.
                if (height <= 0) {
                    replacementTemplate
                            .append("w=").append(width);
                } else if (width <= 0) {
                    replacementTemplate
                            .append("h=").append(height);
                } else {
                    replacementTemplate
                            .append("w=").append(width)
                            .append("&h=").append(height);
                }
                // Only the first match is replaced; a URL with no template comes back unchanged.
                imgUrl = matcher.replaceFirst(replacementTemplate.toString());
            }
        }
        return imgUrl;
    }

    public String getScalerImageByWidth(int width) {
        return getScalerImage(width, 0);
    }

    public String getScalerImageByHeight(int height) {
        return getScalerImage(0, height);
    }

    /**
     * Falls back to 16:9, about 1.78, when either original size is zero or negative; 1200x800
     * gives 1.5.
     */
    public float getOriginalAspectRatio() {
        return origWidthPx > 0 && origHeightPx > 0 ?
                ((float) origWidthPx / origHeightPx) :
                (16f / 9f);
    }
}
