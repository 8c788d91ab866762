/*
 * Drives the Maven command-line tool and edits a generated project's pom.xml.
 * createQuickStarterProject builds a quickstart archetype project and records its absolute path
 * and package, and the later calls (setJavaVersion, addDependency, deleteDefaultFiles,
 * getMainClassPath, buildJar) all work from that stored state, so it has to run first. Each POM
 * edit reads the file into a Model, changes it and writes the whole model back. External commands
 * run through RCommandPrompt, using mavenPath as the executable or plain "mvn" when it is null.
 * POM edits append progress messages to the shared log.
 */
package com.ralnelix.simpler.plugins;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.apache.maven.model.Dependency;
import org.apache.maven.model.Model;
import org.apache.maven.model.io.xpp3.MavenXpp3Reader;
import org.apache.maven.model.io.xpp3.MavenXpp3Writer;
import org.codehaus.plexus.util.xml.pull.XmlPullParserException;

public class RMaven {
    private String projectPath;
    private String packagePath;
    /**
     * Appended to by setJavaVersion and addDependency; getLog hands out this same list.
     */
    List<String> log = new ArrayList<>();

    /**
     * Null means every command falls back to the "mvn" executable.
     */
    private String mavenPath = null;


    public RMaven(){}

    public RMaven(String mavenPath){
        this.mavenPath = mavenPath;
    }

    public boolean createQuickStarterProject(
            String folderPath,
            String groupId,
            String artifactId,
            String version,
            String packagePath) {
        return createQuickStarterProject(folderPath, groupId, artifactId, version, packagePath, false);
    }
    public boolean createQuickStarterProject(
            String folderPath,
            String groupId,
            String artifactId,
            String version,
            String packagePath,
            boolean skipOutput) {
                // Any existing folder with the artifact's name is removed first, so generation
                // starts from an empty target.
                projectPath = RFiles.joinPaths(folderPath, artifactId);
                RFiles.deleteFolderIfExists(projectPath);
                this.packagePath = packagePath;

                List<String> command = new ArrayList<>();
                command.add(Objects.requireNonNullElse(mavenPath, "mvn")); // Use mavenPath if present, else default to "mvn"
                command.add("archetype:generate");
                command.add("-DgroupId=" + groupId);
                command.add("-DartifactId=" + artifactId);
                command.add("-Dversion=" + version);
                command.add("-Dpackage=" + packagePath);
                command.add("-DarchetypeGroupId=org.apache.maven.archetypes");
                command.add("-DarchetypeArtifactId=maven-archetype-quickstart");
                // The archetype version is pinned, so the generated layout, including the App.java
                // that deleteDefaultFiles removes, does not vary between runs.
                command.add("-DarchetypeVersion=1.4");
                // Batch mode: Maven takes every value from the -D options above instead of
                // prompting.
                command.add("-DinteractiveMode=false");

                File outputDirectory = new File(folderPath);

                if (!outputDirectory.exists()) {
                    outputDirectory.mkdirs(); // Ensure the directory exists
                }

                RCommandPrompt commandPrompt = new RCommandPrompt(outputDirectory.getAbsolutePath());
                try {
                    commandPrompt.execCommand(command);
                    // Success is judged only by whether folderPath/artifactId exists afterwards,
                    // e.g. folderPath "work" and artifactId "demo" give <working dir>/work/demo,
                    // which also replaces projectPath with that absolute form.
                    File projectDir = new File(Paths.get(outputDirectory.getAbsolutePath(), artifactId).toString());
                    projectPath = projectDir.getAbsolutePath();
                    return projectDir.exists();
                } catch (Exception e){
                    // Any failure from the command is rethrown unchecked, so callers see an
                    // exception rather than a false result.
                    throw new RuntimeException(e);
                }
    }

    public void setJavaVersion(String javaVersion){
        try {
            String pomFilePath = Paths.get(projectPath, "pom.xml").toString();
            MavenXpp3Reader reader = new MavenXpp3Reader();
            Model model;
            try (FileReader pomReader = new FileReader(pomFilePath)) {
                model = reader.read(pomReader);
            }

            // Set the properties
            model.addProperty("java.version", javaVersion);
            // The same value goes into all three properties, so the compiler source and target
            // stay in step.
            model.addProperty("maven.compiler.target", javaVersion);
            model.addProperty("maven.compiler.source", javaVersion);

            // Write the updated POM file
            MavenXpp3Writer writer = new MavenXpp3Writer();
            // The writer truncates pom.xml before the updated model is written over it.
            FileWriter fileWriter = new FileWriter(pomFilePath);
            writer.write(fileWriter, model);
            fileWriter.close();
            log.add("Set java version to " + javaVersion);

        } catch (XmlPullParserException | IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void addDependency(String groupId, String artifactId, String version){
        try {
            log.add("Adding maven dependency " + groupId + ", " + artifactId + ", " + version);
            String pomFilePath = Paths.get(projectPath, "pom.xml").toString();
            MavenXpp3Reader reader = new MavenXpp3Reader();
            Model model;
            try (FileReader pomReader = new FileReader(pomFilePath)) {
                model = reader.read(pomReader);
            }

            Dependency newDependency = new Dependency();
            newDependency.setGroupId(groupId);
            newDependency.setArtifactId(artifactId);
            newDependency.setVersion(version);

            // No check for an existing entry is made, so adding the same coordinates twice leaves
            // two dependencies in the POM.
            model.addDependency(newDependency);

            // Write the updated POM file
            MavenXpp3Writer writer = new MavenXpp3Writer();
            FileWriter fileWriter = new FileWriter(pomFilePath);
            writer.write(fileWriter, model);
            fileWriter.close();
            log.add("Maven dependency is added successfully " + groupId + ", " + artifactId + ", " + version);

        } catch (IOException | XmlPullParserException e) {
            throw new RuntimeException(e);
        }
    }

    public String getProjectPath(){
        // Guards against calls made before createQuickStarterProject has set the path.
        if(projectPath == null) throw new RuntimeException("Maven project is not yet initialized");
        return  projectPath;
    }


    public void deleteDefaultFiles(){
        // The package is split on dots into folders, e.g. "com.example.app" gives
        // projectPath/src/main/java/com/example/app.
        String mainClassPath = RFiles.joinPaths(
                RFiles.joinPaths(projectPath, "src", "main", "java"), packagePath.split("\\."));
        // Removes the sample main class the quickstart archetype generates.
        RFiles.deleteFile(RFiles.joinPaths(mainClassPath, "App.java"));
    }

    public String getMainClassPath(){
        // Builds the same package folder as deleteDefaultFiles, reading the fields directly
        // without the null check of getProjectPath.
        return RFiles.joinPaths(
                RFiles.joinPaths(projectPath, "src", "main", "java"), packagePath.split("\\.")
        );
    }

    public void buildJar(){
        // getProjectPath throws if no project has been created yet.
        RCommandPrompt commandPrompt = new RCommandPrompt(this.getProjectPath());
        try {
            commandPrompt.execCommand(List.of(Objects.requireNonNullElse(mavenPath, "mvn"), "clean", "package"));
        } catch (Exception e){
            throw new RuntimeException(e);
        }
    }

    public static void installJarLocally(String folderPath, String jarName, String groupId, String artifactId, String version){
        // A null mavenPath makes the overload below fall back to "mvn".
        installJarLocally(null, folderPath, jarName, groupId, artifactId, version);
    }
    public static void installJarLocally(String mavenPath, String folderPath, String jarName, String groupId, String artifactId, String version){
        // Static and independent of any project; the jar is installed into the local repository
        // under the given coordinates.
        List<String> cmd = List.of(
            Objects.requireNonNullElse(mavenPath, "mvn"),
            "install:install-file",
            "-Dfile=" + jarName,
            "-DgroupId=" + groupId,
            "-DartifactId=" + artifactId,
            "-Dversion=" + version,
            "-Dpackaging=jar"
            );

        new RCommandPrompt(folderPath).execCommand(cmd);
    }

    public Collection<String> getLog(){
        // Callers get the live list, so later edits keep appearing in it.
        return log;
    }
}
