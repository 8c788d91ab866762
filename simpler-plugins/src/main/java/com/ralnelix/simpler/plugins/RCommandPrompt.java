package com.ralnelix.simpler.plugins;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/** Runs a command in a working folder and keeps its output lines, standard error included. */
public class RCommandPrompt {

    private final String workingFolder;
    /**
     * Replaced, not cleared, on every run: a list taken from getOutput earlier keeps the previous
     * command's lines.
     */
    private List<String> output = new ArrayList<>();

    public RCommandPrompt(String workingFolder) {
        this.workingFolder = workingFolder;
    }

    public void execCommand(List<String> command) {
        runCommand(command, true);
    }

    public void runCommand(List<String> command, boolean throwOnFailure) {
        output = new ArrayList<>();
        int exitCode;
        try {
            // The command runs directly, not through a shell. Standard error is merged so one
            // reader drains everything, and reading to the end before waitFor keeps the child from
            // blocking on a full pipe.
            Process process = new ProcessBuilder(command).directory(new File(workingFolder)).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.add(line);
                }
            }
            exitCode = process.waitFor();
        } catch (Exception e) {
            throw new RuntimeException("Unable to run " + String.join(" ", command) + ", " + e.getMessage());
        }
        // With throwOnFailure false, a non-zero exit is kept silently. Failing to start the
        // process still throws.
        if (exitCode != 0 && throwOnFailure) {
            throw new RuntimeException(String.join(" ", command) + " failed with exit code " + exitCode + "\n" + String.join("\n", output));
        }
    }

    public List<String> getOutput() {
        return output;
    }
}
