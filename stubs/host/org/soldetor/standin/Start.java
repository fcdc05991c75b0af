package org.soldetor.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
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
        }
        StandInServer server = StandInServer.start(port);
        HttpServer lan = startLanDevice();
        // The JDK's TLS tables load now, before Robolectric puts Conscrypt first among the
        // security providers: built with Conscrypt's EC parameters, the server's handshakes fail.
        javax.net.ssl.SSLContext.getDefault().createSSLEngine();
        System.out.println("server " + server.baseUrl());
        Result result;
        try {
            result = new JUnitCore().run(Start.class);
        } finally {
            lan.stop(0);
            server.stop();
        }
        for (Failure failure : result.getFailures()) failure.getException().printStackTrace();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * The user's device on the LAN, for the player's LAN live proof, whose URL must name a private
     * address: plain http goes through this proxy on 127.0.0.1 (loopback stays direct), so no
     * request leaves the machine, and a GET of a /phase22/ path gets live MPEG-TS.
     */
    private static HttpServer startLanDevice() throws IOException {
        HttpServer lan = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        lan.createContext("/", exchange -> {
            int packets = exchange.getRequestURI().getPath().startsWith("/phase22/") ? 12_000 : 0;
            exchange.sendResponseHeaders(packets > 0 ? 200 : 404, packets > 0 ? packets * 188L : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (packets > 0) StandInMedia.writeTransportStream(out, "lan", 0, packets);
            } catch (IOException playerLeft) {
                // the player stopped reading
            }
        });
        lan.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(lan.getAddress().getPort()));
        return lan;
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
