package com.elvalia.promodialog;

/**
 * Stand-in for the maker's cross-promotion service: one promoted app, its name and package.
 */
public class ButtonPromoEntity {

    public final String name;
    public final String packageName;

    public ButtonPromoEntity(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }
}
