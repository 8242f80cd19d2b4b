package com.galdenix.bbwoo.data;

/**
 * The saved sign-in: email and the MD5 of the password, as the servers take it.
 */
public class SessionToken {
    private final String email;
    private final String pwd;

    public SessionToken(String email, String pwd) {
        this.email = email;
        this.pwd = pwd;
    }

    public String getEmail() {
        return email;
    }

    public String getPwd() {
        return pwd;
    }
}
