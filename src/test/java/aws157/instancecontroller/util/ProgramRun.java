/*
 * Builds a java command line from java.home, the class path without its test-classes entries, the
 * JVM options, the main class name and the arguments. It runs the command with stdout and stderr
 * redirected to temporary files and returns the exit code and both outputs as UTF-8 strings. The
 * short run overload passes no environment entries and no options. toString joins all three values
 * for assertion messages.
 */
package aws157.instancecontroller.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Runs a program's main in a new JVM the way its users start it: java from java.home, this JVM's
 * class path, and the given JVM options, environment entries and arguments.
 */
public final class ProgramRun {
    public final int exit;
    public final String out;
    public final String err;

    private ProgramRun(int exit, String out, String err) {
        this.exit = exit;
        this.out = out;
        this.err = err;
    }

    public static ProgramRun run(Map<String, String> env, List<String> jvmOptions, Class<?> main, String... args)
            throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", runtimeClassPath()));
        // The options come after the default -cp, so a list holding its own -cp takes effect,
        // because java uses the last one.
        command.addAll(jvmOptions);
        command.add(main.getName());
        command.addAll(Arrays.asList(args));
        // Output goes to files rather than pipes, so a child that writes a lot cannot stall on a
        // full pipe while this thread waits.
        File out = File.createTempFile("program", ".out");
        File err = File.createTempFile("program", ".err");
        try {
            ProcessBuilder builder = new ProcessBuilder(command).redirectOutput(out).redirectError(err);
            // Entries are added on top of the environment inherited from this JVM rather than
            // replacing it.
            builder.environment().putAll(env);
            Process process = builder.start();
            // A child still running after two minutes is killed and reported as an AssertionError
            // instead of hanging the test.
            if (!process.waitFor(2, TimeUnit.MINUTES)) {
                process.destroyForcibly();
                throw new AssertionError(main.getName() + " did not end");
            }
            return new ProgramRun(process.exitValue(), read(out), read(err));
        } finally {
            out.delete();
            err.delete();
        }
    }

    public static ProgramRun run(Class<?> main, String... args) throws IOException, InterruptedException {
        return run(Collections.<String, String>emptyMap(), Collections.<String>emptyList(), main, args);
    }

    /** This JVM's class path less the tests' own classes and resources (whose log4j.properties mutes INFO). */
    public static String runtimeClassPath() {
        // Drops each entry ending in test-classes, such as target/test-classes, and keeps
        // target/classes and the dependency jars.
        return Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> !entry.endsWith("test-classes"))
                .collect(Collectors.joining(File.pathSeparator));
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        // out and err are inserted unchanged, so a marker starts on a new line only when the text
        // before it ended with one.
        return "exit " + exit + "\n--- stdout\n" + out + "--- stderr\n" + err;
    }
}
