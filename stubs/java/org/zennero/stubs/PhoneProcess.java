/*
 * Stand-in for another phone: an app instance in its own JVM process, with its own data, identity
 * and keys, started like the start command (Phone, ending in "input") and driven through its
 * screens by commands on its standard input. Optionally it runs in a network namespace of this
 * machine, which network() joins to another one by a veth pair as two phones on one Wi-Fi.
 */
package org.zennero.stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class PhoneProcess implements AutoCloseable {
    final Process process;
    final PrintWriter input;
    final BufferedReader output;

    /** Starts a phone, in the namespace if one is given, with these -D settings. */
    public PhoneProcess(String name, String namespace, String... settings) throws Exception {
        List<String> command = new ArrayList<>();
        if (namespace != null) command.addAll(List.of("ip", "netns", "exec", namespace));
        command.add(System.getProperty("java.home") + "/bin/java");
        for (String flag : ManagementFactory.getRuntimeMXBean().getInputArguments())
            if (flag.startsWith("-D") || flag.startsWith("--add-opens")) command.add(flag);
        for (String setting : settings) command.add("-D" + setting);
        command.addAll(List.of("-Dphone.screenshot=target/" + name + ".png", "-cp", System.getProperty("java.class.path"), Phone.class.getName(), "input"));
        new File("target").mkdirs();
        process = new ProcessBuilder(command).redirectError(new File("target/" + name + ".log")).start();
        input = new PrintWriter(process.getOutputStream(), true);
        output = new BufferedReader(new InputStreamReader(process.getInputStream()));
    }

    /** Runs one command on the phone and returns what it printed; a failed command throws. */
    public List<String> run(String command) throws Exception {
        input.println(command);
        List<String> lines = new ArrayList<>();
        for (String line; !"--".equals(line = output.readLine()); lines.add(line))
            if (line == null) throw new IllegalStateException("Phone ended at: " + command);
        if (lines.stream().anyMatch(line -> line.startsWith("! "))) throw new AssertionError(command + " " + lines);
        return lines;
    }

    public String show() throws Exception {
        return String.join("\n", run("show"));
    }

    /** Waits up to 20 s until the screen's text has a match of the pattern, and returns the screen. */
    public String await(String pattern, String... retry) throws Exception {
        for (int i = 0; i < 40; i++, does(retry).run("wait 0.5")) {
            String screen = show();
            if (java.util.regex.Pattern.compile(pattern).matcher(screen).find()) return screen;
        }
        throw new AssertionError("\"" + pattern + "\" not shown in " + show());
    }

    /** Runs the commands one after another. */
    public PhoneProcess does(String... commands) throws Exception {
        for (String command : commands) run(command);
        return this;
    }

    /** Enrolls through Advanced Enrollment's USB path, the request signed by the Operator here. */
    public PhoneProcess enroll(String name) throws Exception {
        File request = File.createTempFile("request", ".json"), membership = File.createTempFile("membership", ".json");
        run("tap Advanced Enrollment");
        run("type Local code or signed invitation=0123456789ABCDEF01234567");
        run("tap Save USB enrollment request");
        run("pick " + request);
        Files.writeString(membership.toPath(), Operator.signUsb(new JSONObject(Files.readString(request.toPath())), name).toString());
        run("tap Import signed membership");
        run("pick " + membership);
        run("await Signed membership imported successfully.");
        return this;
    }

    @Override public void close() throws Exception {
        input.println("quit");
        if (!process.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly();
    }

    /** Joins two new namespaces by a veth pair, each end with its ADDRESS/PREFIX; drop() removes them. */
    public static void network(String a, String addressA, String b, String addressB) throws Exception {
        drop(a, b);
        sh("ip netns add " + a + " && ip netns add " + b + " && ip link add " + a + "0 netns " + a + " type veth peer name " + b + "0 netns " + b
                + " && ip -n " + a + " addr add " + addressA + " dev " + a + "0 && ip -n " + b + " addr add " + addressB + " dev " + b + "0"
                + " && for n in " + a + " " + b + "; do ip -n $n link set lo up; ip -n $n link set $n\"0\" up; done");
    }

    public static void drop(String... namespaces) throws Exception {
        for (String n : namespaces) new ProcessBuilder("ip", "netns", "del", n).start().waitFor();
    }

    static void sh(String script) throws Exception {
        Process p = new ProcessBuilder("sh", "-c", script).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException(script + ": " + out);
    }
}
