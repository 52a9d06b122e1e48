// Stand-in for AndroidContacts (com.tomash.androidcontacts), not the real library.
// One phone book contact: its id (ContactsContract.Contacts._ID), the account of its raw contact,
// and its data. ContactDataFactory.createEmpty() gives one with empty lists and values.
package com.tomash.androidcontacts.contactgetter.entity;

import android.net.Uri;

import java.util.List;

/**
 * A plain holder: a newly built instance has contactId 0 and null in every list and string until a
 * setter runs. Setters store what they are given, unchecked.
 */
public class ContactData {
    private int contactId;
    private String accountName;
    private String accountType;
    private String compositeName;
    private List<Email> emailList;
    private List<PhoneNumber> phoneList;
    private List<Address> addressesList;
    private String note;
    private Organization organization;
    private List<String> websitesList;
    private Uri photoUri;

    public int getContactId() {
        return contactId;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getCompositeName() {
        return compositeName;
    }

    public void setCompositeName(String compositeName) {
        this.compositeName = compositeName;
    }

    public List<Email> getEmailList() {
        return emailList;
    }

    public void setEmailList(List<Email> emailList) {
        this.emailList = emailList;
    }

    public List<PhoneNumber> getPhoneList() {
        return phoneList;
    }

    public void setPhoneList(List<PhoneNumber> phoneList) {
        this.phoneList = phoneList;
    }

    public List<Address> getAddressesList() {
        return addressesList;
    }

    public void setAddressesList(List<Address> addressesList) {
        this.addressesList = addressesList;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public List<String> getWebsitesList() {
        return websitesList;
    }

    public void setWebsitesList(List<String> websitesList) {
        this.websitesList = websitesList;
    }

    public Uri getPhotoUri() {
        return photoUri;
    }

    public void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri;
    }
}
