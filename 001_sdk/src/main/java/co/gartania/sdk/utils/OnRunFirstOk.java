/*
 * Callback interface with a single no-argument method, onRunfirstok.
 */
package co.gartania.sdk.utils;

public interface OnRunFirstOk {
    void onRunfirstok();
}
