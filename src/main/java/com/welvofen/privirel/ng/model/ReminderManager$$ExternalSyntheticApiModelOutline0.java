/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package com.welvofen.privirel.ng.model;

public final class ReminderManager$$ExternalSyntheticApiModelOutline0 {
}
