/*
 * A serializable record of the current user. The id and password are fixed at construction, while
 * name, email and mobile have setters so they can be changed in place on the shared profile.
 * loginType always reads "normal", because nothing in this class sets it.
 */
package app.async.model;

import java.io.Serializable;

/**
 * The logged-in user; an empty id means nobody is logged in.
 */
public class UserProfile implements Serializable {
    private String id, name, email, mobile, address, password;
    private String loginType = "normal";

    public UserProfile(String id, String name, String email, String mobile, String address, String password) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.mobile = mobile;
        this.address = address;
        this.password = password;
    }

    /**
     * VersionCheckTask and the list fragments send this id with every API request they build.
     */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAddress() {
        return address;
    }

    public String getPassword() {
        return password;
    }

    public String getLoginType() {
        return loginType;
    }
}
