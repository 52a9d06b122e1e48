// Stand-in for AndroidContacts (com.tomash.androidcontacts), not the real library.
// A postal address as one formatted string (mainData), with its label (labelName, may be null
// or empty).
package com.tomash.androidcontacts.contactgetter.entity;

public class Address {
    private final String mainData;
    private final String labelName;

    public Address(String mainData, String labelName) {
        this.mainData = mainData;
        this.labelName = labelName;
    }

    public String getMainData() {
        return mainData;
    }

    public String getLabelName() {
        return labelName;
    }
}
