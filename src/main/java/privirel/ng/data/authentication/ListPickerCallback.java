package privirel.ng.data.authentication;

/**
 * Receives the account that the user picked, or that the user picked none.
 */
public interface ListPickerCallback {
    void select(PrivirelCredential privirelCredential);

    void cancelSelection();
}
