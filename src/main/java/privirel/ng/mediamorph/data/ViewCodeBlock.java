/*
 * A block carrying a code identifier and a name. It exposes the watchables of its block parameters
 * and reports a type string extended with the identifier.
 */
package privirel.ng.mediamorph.data;

import java.util.List;

import privirel.ng.data.kirja.AudioBook;
import privirel.ng.hal.HalResource;

@HalResource
public class ViewCodeBlock extends Block {

    private static final String TAG = ViewCodeBlock.class.getSimpleName();

    private String codeIdentifier;
    private String name;
    private BlockParams blockParams;

    public String getCodeIdentifier() {
        return codeIdentifier;
    }

    public void setCodeIdentifier(String codeIdentifier) {
        this.codeIdentifier = codeIdentifier;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Delegates to blockParams, which has no setter here and must be non-null when this is called.
     */
    public List<AudioBook> getWatchables() {
        return blockParams.getWatchables();
    }

    /**
     * Appends the identifier to the parent's type: a parent type "X" with identifier "abc" gives
     * "X: abc".
     */
    @Override
    public String getType() {
        return super.getType() + ": " + codeIdentifier;
    }
}
