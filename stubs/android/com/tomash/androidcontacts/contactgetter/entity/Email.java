// Stand-in for AndroidContacts (com.tomash.androidcontacts), not the real library.
// An e-mail address (mainData) with its label (labelName, may be null or empty).
package com.tomash.androidcontacts.contactgetter.entity;

public class Email {
    private final String mainData;
    private final String labelName;

    public Email(String mainData, String labelName) {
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
