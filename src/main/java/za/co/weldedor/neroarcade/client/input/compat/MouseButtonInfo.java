/*
 * Immutable pair of a mouse button number and a modifier value.
 */
package za.co.weldedor.neroarcade.client.input.compat;

public record MouseButtonInfo(int button, int modifiers) { }
