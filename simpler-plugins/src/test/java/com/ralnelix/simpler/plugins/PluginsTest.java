/*
 * Exercises RGit and RMaven only against temporary folders on the local disk. A JGit repository
 * made in the test serves as the remote for the clone and the pull. A Maven quick-start project is
 * generated and its pom.xml edited. Each test asserts on the files as they end up on disk.
 */
package com.ralnelix.simpler.plugins;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginsTest {

    @Test
    void gitClonesThenPullsALocalRepository(@TempDir Path folder) throws Exception {
        Path origin = folder.resolve("origin");
        // The origin stays open in try-with-resources across both the clone and the later commit,
        // and JGit releases it when the block ends.
        try (Git git = Git.init().setDirectory(origin.toFile()).setInitialBranch("main").call()) {
            Files.writeString(origin.resolve("a.txt"), "one");
            git.add().addFilepattern(".").call();
            git.commit().setMessage("one").setAuthor("t", "t@example.com").setCommitter("t", "t@example.com").call();

            String clone = folder.resolve("clone").toString();
            // First call: the clone folder doesn't exist yet, so the repository is cloned from the
            // origin's file URI, giving a.txt with "one".
            new RGit(origin.toUri().toString(), clone, "user", "token").pullOrCloneRepositoryIfNotExists();
            assertEquals("one", Files.readString(Path.of(clone, "a.txt")));

            Files.writeString(origin.resolve("a.txt"), "two");
            git.commit().setAll(true).setMessage("two").setAuthor("t", "t@example.com").setCommitter("t", "t@example.com").call();
            // Second call on the existing folder, this time with null user and token. It must pull
            // rather than clone, and the first log line starting with "Pulling" shows which path
            // ran.
            RGit rGit = new RGit(origin.toUri().toString(), clone, null, null);
            rGit.pullOrCloneRepositoryIfNotExists();
            assertEquals("two", Files.readString(Path.of(clone, "a.txt")));
            assertTrue(rGit.getLog().get(0).startsWith("Pulling"));
        }
    }

    @Test
    void mavenCreatesAProjectAndEditsItsPom(@TempDir Path folder) throws Exception {
        RMaven maven = new RMaven();
        // createQuickStarterProject returns true when the project is made. setJavaVersion and
        // addDependency then edit that project's pom.xml, found again through getProjectPath.
        assertTrue(maven.createQuickStarterProject(folder.toString(), "com.example", "demo", "1.0.0", "com.example.demo"));
        maven.setJavaVersion("17");
        maven.addDependency("org.yaml", "snakeyaml", "2.4");

        String pom = Files.readString(Path.of(maven.getProjectPath(), "pom.xml"));
        assertTrue(pom.contains("<maven.compiler.source>17</maven.compiler.source>"), pom);
        assertTrue(pom.contains("<artifactId>snakeyaml</artifactId>"), pom);
        assertTrue(new File(maven.getMainClassPath(), "App.java").exists());
    }
}
