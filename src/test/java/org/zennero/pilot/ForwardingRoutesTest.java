/*
 * Runs each phone in its own process. Phones meet two at a time over simulated Bluetooth and then
 * part, and the tests check that a message written while apart still arrives. operatorMailbox
 * sends it through the encrypted mailbox on the stub online service. trustedForwarding has a third
 * phone carry the capsule between two phones that do not meet again, then bring the delivered
 * state back to the sender. After each test, every started process is closed and the service is
 * stopped.
 */
package org.zennero.pilot;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.zennero.stubs.OnlineService;
import org.zennero.stubs.PhoneProcess;

/** Job 14 end to end: phones in their own processes, met directly over Bluetooth, then apart. */
public class ForwardingRoutesTest {
    /**
     * Bluetooth addresses of the three simulated phones; each phone lists the other two as paired
     * devices.
     */
    static final String A = "02:00:00:00:06:01", B = "02:00:00:00:06:02", C = "02:00:00:00:06:03";
    PhoneProcess ann, bob, cy;

    /**
     * Fields for phones a test never started stay null and are skipped.
     */
    @After public void end() throws Exception {
        for (PhoneProcess phone : new PhoneProcess[] { ann, bob, cy }) if (phone != null) phone.close();
        OnlineService.stop();
    }

    static PhoneProcess phone(String name, String address, String... paired) throws Exception {
        // The phone.bluetooth property holds the phone's own address, then its paired entries,
        // joined by commas. After enrolling, the phone enables transports and opens Advanced
        // settings, where the calling test taps its forwarding options.
        return new PhoneProcess(name, null, "phone.bluetooth=" + address + "," + String.join(",", paired)).enroll(name)
                .does("tap Enable transports in Settings", "tap Bluetooth Classic", "tap All settings", "tap Advanced");
    }

    /**
     * Group 1 takes the twelve hexadecimal characters that end an authenticated Bluetooth link
     * line; meet returns them as the short id of the other phone.
     */
    static final Pattern LINK = Pattern.compile("Link · Authenticated · Bluetooth · .* · ([0-9a-f]{12})");

    /** host waits, guest connects, and they exchange frames (so forwarding keys); returns each one's id as the other shows it. */
    static String[] meet(PhoneProcess host, PhoneProcess guest, String hostName, String hostAddress) throws Exception {
        host.does("tap Profile", "tap Connections", "tap Wait on Bluetooth");
        // The guest picks the host from its paired list, and each side waits for its own
        // authenticated link line. hostId is read from the guest's screen and guestId from the
        // host's.
        Matcher hostId = LINK.matcher(guest.does("tap Profile", "tap Connections", "tap Choose paired phone",
                "tap " + hostName + " phone · " + hostAddress).await(LINK.pattern())), guestId = LINK.matcher(host.await(LINK.pattern()));
        // Both matchers must find the line before group(1) can be read.
        assertTrue(hostId.find() && guestId.find());
        guest.run("wait 4");
        return new String[] { hostId.group(1), guestId.group(1) };
    }

    static void part(PhoneProcess host, PhoneProcess guest) throws Exception {
        // The guest ends the link, and the host must then show the link as disconnected as well.
        guest.does("tap Disconnect").await("Link · Disconnected by you");
        host.does("tap Profile", "tap Connections").await("Link · Disconnected");
    }

    static void trust(PhoneProcess phone, String... members) throws Exception {
        phone.does("tap Profile", "tap Settings", "tap Advanced", "tap Trusted forwarding peers");
        // Each member entry is tapped once to mark it trusted before Done.
        for (String member : members) phone.run("tap " + member);
        phone.run("tap Done");
    }

    @Test public void operatorMailbox() throws Exception {
        OnlineService service = OnlineService.start();
        ann = phone("Ann", A, "Bob phone=" + B).does("tap Use encrypted operator mailbox");
        bob = phone("Bob", B, "Ann phone=" + A).does("tap Use encrypted operator mailbox");
        meet(ann, bob, "Ann", A);
        part(ann, bob);
        // The message is written only after the phones have parted, so it cannot go over the link;
        // it first shows as queued.
        ann.does("tap Messages", "tap Member 1", "type Write a message=Kept for you", "tap Queue encrypted mailbox copy")
                .await("Kept for you\n[^\n]*queued");
        // The sender's sync, then the recipient's, then a second sync on the sender take the
        // request counts to 2, 4 and 5. Only after the last one does the sender's copy show as
        // delivered.
        ann.does("tap Profile", "tap Connections", "tap Sync encrypted mailbox").await("Operator mailbox · Last sync [^\n]* · 2 requests");
        bob.does("tap Profile", "tap Connections", "tap Sync encrypted mailbox").await("Operator mailbox · Last sync [^\n]* · 4 requests");
        bob.does("tap Messages", "tap Member 1").await("Kept for you");
        ann.does("tap Profile", "tap Connections", "tap Sync encrypted mailbox").await("Operator mailbox · Last sync [^\n]* · 5 requests");
        ann.does("tap Messages", "tap Member 1").await("Kept for you\n[^\n]*delivered");
        // Once the message is delivered, the stub service's mailbox must be empty; it is read
        // under the service's own lock.
        synchronized (service) { assertTrue(service.mailbox.toString(), service.mailbox.isEmpty()); }
    }

    @Test public void trustedForwarding() throws Exception {
        ann = phone("Ann", A, "Bob phone=" + B, "Cy phone=" + C).does("tap Use trusted forwarding");
        bob = phone("Bob", B, "Ann phone=" + A, "Cy phone=" + C).does("tap Use trusted forwarding");
        // Only the courier stores items for others, and this tap turns off the charging condition
        // that is on by default, so it relays on an uncharged phone.
        cy = phone("Cy", C, "Ann phone=" + A, "Bob phone=" + B).does("tap Use trusted forwarding",
                "tap Store encrypted items for trusted peers", "tap Only relay while charging");
        // Each pair meets once first so the phones learn each other's ids; annCy and bobCy keep
        // the short id that each side shows for the other.
        meet(ann, bob, "Ann", A);
        part(ann, bob);
        String[] annCy = meet(ann, cy, "Ann", A);
        part(ann, cy);
        String[] bobCy = meet(bob, cy, "Bob", B);
        part(bob, cy);
        // The sender and the recipient each trust the courier, and the courier trusts both.
        // Entries are named by member number plus the short id taken from meet.
        trust(ann, "Member 2 · " + annCy[1]);
        trust(bob, "Member 2 · " + bobCy[1]);
        trust(cy, "Member 1 · " + annCy[0], "Member 2 · " + bobCy[0]);
        ann.does("tap Messages", "tap Member 1", "type Write a message=Through Cy", "tap Queue with trusted forwarding")
                .await("Through Cy\n[^\n]*queued");
        // Cy takes the capsule from Ann, later hands it to Bob and brings the receipt back.
        meet(ann, cy, "Ann", A);
        // Right after meeting the sender, the courier holds one capsule for someone else.
        cy.await("Encrypted items held for others · 1", "tap Profile", "tap Connections");
        part(ann, cy);
        meet(bob, cy, "Bob", B);
        bob.does("tap Messages", "tap Member 1").await("Through Cy");
        // After the hand-over to the recipient the courier still shows one held item; the count
        // drops to zero only after the next meeting with the sender.
        cy.await("Encrypted items held for others · 1", "tap Profile", "tap Connections");
        part(bob, cy);
        meet(ann, cy, "Ann", A);
        // That meeting is what turns the sender's copy to delivered.
        ann.does("tap Messages", "tap Member 1").await("Through Cy\n[^\n]*delivered", "tap Messages", "tap Member 1");
        cy.await("Encrypted items held for others · 0", "tap Profile", "tap Connections");
    }
}
