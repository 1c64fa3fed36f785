/*
 * Declares an empty final class; it holds no fields or methods.
 */
package ua.valmero.thingspeakmonitor;

public final class UpdateTSData$$ExternalSyntheticApiModelOutline0 {}
