/*
 * A view with an id, description, self link, theme and a block list loaded on demand. Setters let
 * it be built or changed in code as well as deserialized.
 */
package privirel.ng.mediamorph.data;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import privirel.ng.hal.AsyncResource;
import privirel.ng.hal.HalResource;
import privirel.ng.hal.Link;

@HalResource
public class ViewDefinition implements Serializable {

    private BlockListAsyncResource blocks;
    /**
     * Gson maps these fields from the JSON keys "id" and "description", which match the field
     * names.
     */
    @SerializedName("id")
    private String id;
    @SerializedName("description")
    private String description;
    private Link self;
    private ThemeDefinition theme;

    /**
     * Stored as BlockListAsyncResource but exposed as the general AsyncResource of a block list.
     * Callers load the blocks through it instead of reading a list directly.
     */
    public AsyncResource<List<Block>> getBlocks() {
        return blocks;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }

    public Link getSelf() {
        return self;
    }

    public ThemeDefinition getTheme() {
        return theme;
    }

    public void setBlocks(BlockListAsyncResource blocks) {
        this.blocks = blocks;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setSelf(Link self) {
        this.self = self;
    }

    public void setTheme(ThemeDefinition theme) {
        this.theme = theme;
    }
}
