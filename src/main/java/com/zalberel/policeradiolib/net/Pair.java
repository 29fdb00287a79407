/*
 * Pairs a display label with a value of any type; toString gives only the label.
 */
package com.zalberel.policeradiolib.net;

public class Pair<V> {

    String label;
    V value;

    public Pair(String label, V value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public V getValue() {
        return value;
    }

    @Override
    public String toString() {
        return label;
    }

}
