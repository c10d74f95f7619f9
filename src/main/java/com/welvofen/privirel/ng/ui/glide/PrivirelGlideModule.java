/*
 * Extends AppGlideModule without overrides, so Glide runs with its default configuration.
 */
package com.welvofen.privirel.ng.ui.glide;

import com.bumptech.glide.module.AppGlideModule;

public class PrivirelGlideModule extends AppGlideModule {
}
