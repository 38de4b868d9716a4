/*
 * A plain holder of ten string fields with only the default constructor. Utility.setLoggedInUser
 * writes each field into JSON under a key named after it, and getLoggedInUser reads it back with
 * optString(key, null). A null field is dropped by JSONObject.put and so comes back null, not
 * empty. A new field must be added to both methods, or it is lost between runs.
 */
package com.nortarel.app.Model;

/**
 * The logged-in customer, as the login reply describes it. Utility stores it between runs; an
 * empty User (every field null) stands for "nobody logged in".
 */
public class User {
    /**
     * A null id is how callers tell that nobody is logged in, because the other fields may be null
     * too.
     */
    private String id;
    private String firstName;
    private String lastName;
    private String phone;
    private String email;
    private String sid;
    private String url;
    /**
     * The dd/MM/yyyy text that Utility.getDateFromBday parses; any other form makes that method
     * fall back to today.
     */
    private String dob;
    private String gender;
    private String profileImg;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getProfileImg() {
        return profileImg;
    }

    public void setProfileImg(String profileImg) {
        this.profileImg = profileImg;
    }
}
