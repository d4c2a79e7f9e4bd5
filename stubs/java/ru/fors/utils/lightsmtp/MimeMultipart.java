// Part of the stand-in in stubs/ for the lightsmtp SMTP library, handing on to Angus Mail.
package ru.fors.utils.lightsmtp;

import java.util.ArrayList;
import java.util.List;

/** A multipart body, such as "multipart/mixed", holding text parts in order. */
public class MimeMultipart {
    final String mimeType;
    final List<MimeTextBody> parts = new ArrayList<>();

    public MimeMultipart(String mimeType) {
        this.mimeType = mimeType;
    }

    public void add(MimeTextBody part) {
        parts.add(part);
    }
}
