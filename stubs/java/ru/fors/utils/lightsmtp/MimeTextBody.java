// Part of the stand-in in stubs/ for the lightsmtp SMTP library, handing on to Angus Mail.
package ru.fors.utils.lightsmtp;

/** A text body part; SMTPClient sends it in UTF-8 with the MIME type set here. */
public class MimeTextBody {
    String mimeType = "text/plain";
    final StringBuilder text = new StringBuilder();

    public MimeTextBody() {
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void append(String s) {
        text.append(s);
    }
}
