/*
 * Holds one props row: its row id, name, value and timestamps.
 */
package com.cysato.android;

import android.text.format.Time;

class Property {
    public Long id;
    public String name;
    public String value;
    public Time created;
    public Time updated;

    public Property() {}
}
