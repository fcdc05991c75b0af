package org.soldetor.standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start (stubs/start runs it): the server stand-in, then the app from its launcher activity
 * in Robolectric with the real manifest and resources, driven by one command a line from
 * standard input (see {@link AppHost#run}). Robolectric sets itself up only through its JUnit
 * runner, so the session is a JUnit class run from main.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land")
public class Start {

    public static void main(String[] args) throws Exception {
        int port = 0;
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[i + 1]);
            if (args[i].equals("--session-seconds")) System.setProperty("standin.sessionSeconds", args[i + 1]);
        }
        StandInServer server = StandInServer.start(port);
        server.pointLanUrlsHere();
        // The JDK's TLS tables load now, before Robolectric puts Conscrypt first among the
        // security providers: built with Conscrypt's EC parameters, the server's handshakes fail.
        javax.net.ssl.SSLContext.getDefault().createSSLEngine();
        System.out.println("server " + server.baseUrl());
        Result result;
        try {
            result = new JUnitCore().run(Start.class);
        } finally {
            server.stop();
        }
        for (Failure failure : result.getFailures()) failure.getException().printStackTrace();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void session() throws Exception {
        AndroidKeyStoreStandIn.install();
        AppHost host = new AppHost();
        System.out.print(host.launch());
        // Commands read from a file or a pipe are echoed, so the output reads as a transcript.
        boolean echo = System.console() == null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            if (echo) System.out.println("> " + line);
            if (line.equals("quit")) break;
            try {
                System.out.print(host.run(line));
            } catch (RuntimeException e) {
                System.out.println("error " + e);
                for (StackTraceElement at : e.getStackTrace()) {
                    if (at.getClassName().startsWith("org.soldetor.player")) {
                        System.out.println("  at " + at);
                        break;
                    }
                }
            }
            System.out.flush();
        }
        host.close();
    }
}
