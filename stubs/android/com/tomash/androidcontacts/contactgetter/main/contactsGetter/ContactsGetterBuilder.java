// Stand-in for AndroidContacts (com.tomash.androidcontacts), not the real library.
// buildList reads the phone book's contacts (ContactsContract.Contacts) with their id, display
// name, photo Uri and the account of their first raw contact; after allFields() it also reads
// their phones, e-mails, postal addresses, note, organization and websites from the Data table.
// Custom labels read back as stored, other types as the platform's label for the type.
package com.tomash.androidcontacts.contactgetter.main.contactsGetter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.tomash.androidcontacts.contactgetter.entity.Address;
import com.tomash.androidcontacts.contactgetter.entity.ContactData;
import com.tomash.androidcontacts.contactgetter.entity.Email;
import com.tomash.androidcontacts.contactgetter.entity.Organization;
import com.tomash.androidcontacts.contactgetter.entity.PhoneNumber;
import com.tomash.androidcontacts.contactgetter.main.ContactDataFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContactsGetterBuilder {
    private static final int CUSTOM = CommonDataKinds.BaseTypes.TYPE_CUSTOM;
    private final Context context;
    private boolean allFields;

    public ContactsGetterBuilder(Context context) {
        this.context = context;
    }

    public ContactsGetterBuilder allFields() {
        allFields = true;
        return this;
    }

    public List<ContactData> buildList() {
        ContentResolver resolver = context.getContentResolver();
        Map<Long, ContactData> contacts = new LinkedHashMap<>();
        try (Cursor cursor = resolver.query(Contacts.CONTENT_URI,
                new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_URI},
                null, null, Contacts._ID)) {
            while (cursor != null && cursor.moveToNext()) {
                ContactData contact = ContactDataFactory.createEmpty();
                contact.setContactId((int) cursor.getLong(0));
                contact.setCompositeName(orEmpty(cursor.getString(1)));
                String photo = cursor.getString(2);
                if (photo != null) contact.setPhotoUri(Uri.parse(photo));
                contacts.put(cursor.getLong(0), contact);
            }
        }
        try (Cursor cursor = resolver.query(RawContacts.CONTENT_URI,
                new String[] {
                        RawContacts.CONTACT_ID, RawContacts.ACCOUNT_NAME, RawContacts.ACCOUNT_TYPE},
                RawContacts.DELETED + " = 0", null, RawContacts._ID)) {
            while (cursor != null && cursor.moveToNext()) {
                ContactData contact = contacts.get(cursor.getLong(0));
                if (contact == null || contact.getAccountType() != null) continue;
                contact.setAccountName(cursor.getString(1));
                contact.setAccountType(cursor.getString(2));
            }
        }
        if (allFields) readData(resolver, contacts);
        return new ArrayList<>(contacts.values());
    }

    private void readData(ContentResolver resolver, Map<Long, ContactData> contacts) {
        Resources res = context.getResources();
        try (Cursor cursor = resolver.query(Data.CONTENT_URI,
                new String[] {
                        Data.CONTACT_ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA4},
                null, null, Data._ID)) {
            while (cursor != null && cursor.moveToNext()) {
                ContactData contact = contacts.get(cursor.getLong(0));
                String mimeType = cursor.getString(1);
                if (contact == null || mimeType == null) continue;
                String data1 = cursor.getString(2);
                int type = cursor.isNull(3) ? CUSTOM : cursor.getInt(3);
                String label = cursor.getString(4);
                switch (mimeType) {
                    case CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                        contact.getPhoneList().add(new PhoneNumber(data1, labelName(type, label,
                                CommonDataKinds.Phone.getTypeLabel(res, type, label))));
                        break;
                    case CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                        contact.getEmailList().add(new Email(data1, labelName(type, label,
                                CommonDataKinds.Email.getTypeLabel(res, type, label))));
                        break;
                    case CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                        contact.getAddressesList().add(new Address(data1, labelName(type, label,
                                CommonDataKinds.StructuredPostal.getTypeLabel(res, type, label))));
                        break;
                    case CommonDataKinds.Note.CONTENT_ITEM_TYPE:
                        contact.setNote(orEmpty(data1));
                        break;
                    case CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                        // COMPANY is data1, TITLE is data4
                        contact.setOrganization(
                                new Organization(orEmpty(data1), orEmpty(cursor.getString(5))));
                        break;
                    case CommonDataKinds.Website.CONTENT_ITEM_TYPE:
                        if (data1 != null) contact.getWebsitesList().add(data1);
                        break;
                    case CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                        if (contact.getCompositeName().isEmpty()) {
                            contact.setCompositeName(orEmpty(data1));
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /** A custom type's label as stored, any other type's label as the platform names it. */
    private static String labelName(int type, String label, CharSequence typeLabel) {
        return type == CUSTOM ? orEmpty(label) : typeLabel.toString();
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
