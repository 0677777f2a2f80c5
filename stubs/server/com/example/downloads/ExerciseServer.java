/*
 * Stand-in for the exercise server behind https://downloads.example, which can't be had here: an
 * HTTPS file server on 127.0.0.1:443 that serves a folder (stubs/server/data: the exercise list
 * and small placeholder audio files). The test JVM maps downloads.example to 127.0.0.1
 * (stubs/hosts) and trusts the certificate that prepare-build.sh makes (pom.xml, surefire's argLine).
 */
package com.example.downloads;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ExerciseServer {

    public static final Path DATA = Paths.get("stubs/server/data");

    private final HttpsServer server;

    private ExerciseServer(HttpsServer server) {
        this.server = server;
    }

    /** Serves the files under root, by their path below it. */
    public static ExerciseServer start(final Path root) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream input = new FileInputStream("target/downloads-example.p12")) {
            keyStore.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                if (!file.startsWith(root.normalize()) || !Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, Files.size(file));
                    try (OutputStream body = exchange.getResponseBody()) {
                        Files.copy(file, body);
                    }
                }
                exchange.close();
            }
        });
        server.start();
        return new ExerciseServer(server);
    }

    public void stop() {
        server.stop(0);
    }
}
