package com.fentero.ali;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import mt.TranslateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs a script of JS calls against the module as a uni-app host would.
 * mvn -q test -Dtest=HostExample -Dscript=example/session.txt [-Dmic=speech.pcm]
 * Lines: "use CLASS" (first line), "METHOD ARG...", "wait MS", "allow"; JSON that JS receives is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    @Test
    public void run() throws Exception {
        List<String> lines = Files.readAllLines(Paths.get(System.getProperty("script", "example/session.txt")));
        String mic = System.getProperty("mic");
        Host.mic(mic == null || mic.isEmpty() ? new byte[0] : Files.readAllBytes(Paths.get(mic)));
        String moduleClass = ASRModule.class.getName();
        if (!lines.isEmpty() && lines.get(0).startsWith("use ")) {
            moduleClass = lines.remove(0).substring(4).trim();
        }
        Host host = new Host(moduleClass, true);
        TranslateServer server = null;
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            String[] words = line.split("\\s+", 2);
            String args = words.length > 1 ? words[1] : "";
            if (words[0].equals("wait")) {
                host.await(Long.parseLong(args));
            } else if (words[0].equals("allow")) {
                host.answer(true);
            } else {
                if (words[0].equals("translate") && server == null) {
                    // The bak module signs with empty keys; the service's stand-in is started with those.
                    server = new TranslateServer("", "");
                    server.useAsProxy();
                }
                host.call(words[0], args);
            }
        }
        if (server != null) {
            server.stop();
        }
    }
}
