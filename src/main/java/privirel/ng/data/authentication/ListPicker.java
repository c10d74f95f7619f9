package privirel.ng.data.authentication;

import java.util.List;

/**
 * Shows the user a list of options; the choice goes back through the callback.
 */
public interface ListPicker<T> {
    void options(List<T> list, ListPickerCallback callback);
}
