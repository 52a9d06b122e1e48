// Stand-in for AndroidContacts (com.tomash.androidcontacts), not the real library.
// Creates ContactData with empty values: empty strings and lists, an empty Organization and
// Uri.EMPTY as the photo, and no account (a device-local contact).
package com.tomash.androidcontacts.contactgetter.main;

import android.net.Uri;

import com.tomash.androidcontacts.contactgetter.entity.ContactData;
import com.tomash.androidcontacts.contactgetter.entity.Organization;

import java.util.ArrayList;

public final class ContactDataFactory {
    private ContactDataFactory() {
    }

    public static ContactData createEmpty() {
        ContactData data = new ContactData();
        data.setCompositeName("");
        data.setNote("");
        data.setEmailList(new ArrayList<>());
        data.setPhoneList(new ArrayList<>());
        data.setAddressesList(new ArrayList<>());
        data.setWebsitesList(new ArrayList<>());
        data.setOrganization(new Organization("", ""));
        data.setPhotoUri(Uri.EMPTY);
        return data;
    }
}
