/*
 * Enrolls a phone as the named member through the USB path. The phone saves its enrollment request
 * to a temporary file, the test operator signs it into a membership file, and the phone imports
 * that file; the other tests start from the phone this returns.
 */
package org.zennero.pilot;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.zennero.stubs.Operator;
import org.zennero.stubs.Phone;

/** Test helper: a phone started from Main and enrolled through Advanced Enrollment's USB path. */
final class Members {
    static Phone enrolled(String name) throws Exception {
        Phone phone = new Phone().start();
        File request = File.createTempFile("request", ".json"), membership = File.createTempFile("membership", ".json");
        phone.tap("Advanced Enrollment").type("Local code or signed invitation", "0123456789ABCDEF01234567")
                .tap("Save USB enrollment request").pick(request);
        Files.writeString(membership.toPath(), Operator.signUsb(new JSONObject(Files.readString(request.toPath())), name).toString());
        phone.tap("Import signed membership").pick(membership).await("Signed membership imported successfully.");
        return phone;
    }
}
