// Stand-in for AndroidContacts (com.tomash.androidcontacts), not the real library.
// A contact's company name and job title.
package com.tomash.androidcontacts.contactgetter.entity;

public class Organization {
    private final String name;
    private final String title;

    public Organization(String name, String title) {
        this.name = name;
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }
}
