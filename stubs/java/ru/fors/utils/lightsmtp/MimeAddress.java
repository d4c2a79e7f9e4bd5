// Part of the stand-in in stubs/ for the lightsmtp SMTP library, handing on to Angus Mail.
package ru.fors.utils.lightsmtp;

/** An e-mail address as written by the caller; SMTPClient parses it when sending. */
public class MimeAddress {
    final String address;

    public MimeAddress(String address) {
        this.address = address;
    }
}
