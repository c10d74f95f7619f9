package com.welvofen.privirel.ui;

import android.app.Application;

/**
 * The application: the manifest names it.
 */
public class PrivirelApplication extends Application {
}
