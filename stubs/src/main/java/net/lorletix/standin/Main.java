// Stand-in for Paper's server main class: in the working directory it starts the server, loads and enables every jar
// in plugins/, then runs the console lines read from standard input (README.md, "Start") until "stop" or the end.
// Standard output carries what players and the console receive ("[name] text"); logs go to standard error.
package net.lorletix.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        Standin standin = Standin.startFromJars(new File("").getAbsoluteFile());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        boolean running = true;
        for (String line; running && (line = in.readLine()) != null; ) {
            try {
                running = standin.line(line);
            } catch (RuntimeException e) {
                System.err.println("Bad line '" + line + "': " + e.getMessage());
            }
        }
        if (running) {
            standin.stop();
        }
        System.exit(0);
    }
}
