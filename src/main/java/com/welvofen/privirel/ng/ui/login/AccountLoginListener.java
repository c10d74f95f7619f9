package com.welvofen.privirel.ng.ui.login;

import privirel.ng.data.authentication.ListPicker;
import privirel.ng.data.authentication.ListPickerCallback;
import privirel.ng.data.authentication.PrivirelCredential;

/**
 * Interface for callbacks to login activity.
 */
public interface AccountLoginListener  extends ListPicker<PrivirelCredential>, ListPickerCallback {
}
