/*
 * Holds one account's profile fields as package-visible values, with distance numeric.
 */
package com.ixbetor.ixbetor;

public class AccountInfo {
    String firstName, lastName, email, city, age, sex, username, password, secretQuestion, secretAnswer, about, mainImagetype, zip;
    double distance;
}
