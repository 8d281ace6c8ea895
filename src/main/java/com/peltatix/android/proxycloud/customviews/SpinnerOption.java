package com.peltatix.android.proxycloud.customviews;

/**
 * One choice of IconSpinnerAdapter: its text, its icon and the icon's background colour.
 */
public class SpinnerOption {

    /**
     * All fields are final and set only in the constructor, so an option never changes.
     */
    private final String name;
    private final int imageResId;
    private final String colorHex;

    public SpinnerOption(String name, int imageResId, String colorHex) {
        this.name = name;
        this.imageResId = imageResId;
        this.colorHex = colorHex;
    }

    public String getName() {
        return name;
    }

    public int getImageResId() {
        return imageResId;
    }

    public String getColorHex() {
        return colorHex;
    }
}
