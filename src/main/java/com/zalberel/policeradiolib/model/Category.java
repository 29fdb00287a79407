package com.zalberel.policeradiolib.model;

import com.zalberel.policeradiolib.net.Pair;

/**
 * A breaking news category: the label shown to the user and the value that is reported.
 */
public class Category extends Pair<String> {

    public Category(String label, String value) {
        super(label, value);
    }
}
