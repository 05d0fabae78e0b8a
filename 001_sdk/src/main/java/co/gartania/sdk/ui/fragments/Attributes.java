/*
 * Holds the Mode enum, whose two values are Single and Multiple.
 */
package co.gartania.sdk.ui.fragments;

public class Attributes {
    public enum Mode {
        Single, Multiple;
    }
}
