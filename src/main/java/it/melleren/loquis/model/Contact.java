/*
 * Holds a contact's name, email and phone as plain public fields.
 */
package it.melleren.loquis.model;

public class Contact {
    public String name;
    public String email;
    public String phone;
}
