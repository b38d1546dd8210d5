/*
 * Abstract AsyncResult holding contact fields (names, email, phone, address, city, country,
 * nickname) plus active and premium flags. Accessors read and write the fields directly with no
 * validation or normalisation, so null or empty values are stored exactly as given.
 */
package ee.brivono.framework.mobile.net;

import ee.brivono.framework.mobile.AsyncResult;

public abstract class Profile implements AsyncResult {

    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    private String city;
    private String country;
    private String address;
    private String nickname;

    /**
     * Both flags start false; active changes only through setActive.
     */
    private boolean active = false;
    private boolean premium = false;

    public boolean isPremium() {
        return premium;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setActive( boolean active) {
        this.active = active;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }
}
