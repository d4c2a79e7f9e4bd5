// Part of the stand-in in stubs/ for the lightsmtp SMTP library, handing on to Angus Mail.
package ru.fors.utils.lightsmtp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A message to send: sender, To recipients, headers and a multipart body. */
public class MimeMessage {
    MimeAddress sender;
    final List<MimeAddress> recipients = new ArrayList<>();
    final Map<String, String> headers = new LinkedHashMap<>();
    MimeMultipart body;

    public MimeMessage() {
    }

    public void setSender(MimeAddress sender) {
        this.sender = sender;
    }

    public void addRecipient(MimeAddress recipient) {
        recipients.add(recipient);
    }

    public void setHeader(String name, String value) {
        headers.put(name, value);
    }

    public void setBody(MimeMultipart body) {
        this.body = body;
    }
}
