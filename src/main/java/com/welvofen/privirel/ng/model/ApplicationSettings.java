/*
 * Holds one flag, true by default, for showing the program library description.
 */
package com.welvofen.privirel.ng.model;

public class ApplicationSettings {

    private boolean mShowCommonProgramLibraryDescription = true;
}
