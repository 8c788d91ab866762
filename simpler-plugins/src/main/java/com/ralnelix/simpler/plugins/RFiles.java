package com.ralnelix.simpler.plugins;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.stream.Stream;

public class RFiles {

    public static String getHomeDirectoryPath() {
        return System.getProperty("user.home");
    }

    public static String getTempDirectory() {
        return System.getProperty("java.io.tmpdir");
    }

    // ~/.simpler/cache, beside ~/.simpler/log
    public static String getSimplerCacheDirectoryPath() {
        // user.home is read on each call, so setting the property changes where the cache goes
        // from then on.
        return joinPaths(getHomeDirectoryPath(), ".simpler", "cache");
    }

    public static String joinPaths(String first, String... more) {
        return Paths.get(first, more).toString();
    }

    public static boolean isPathExists(String path) {
        return Files.exists(Path.of(path));
    }

    public static void createFolderIfNotExists(String path) {
        try {
            // Missing parent folders are created too. An existing folder is not an error.
            Files.createDirectories(Path.of(path));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void deleteFolderIfExists(String path) {
        deleteFolderRecursively(Path.of(path));
    }

    public static void deleteFolderRecursively(Path path) {
        // A missing path is not an error.
        if (!Files.exists(path)) return;
        try (Stream<Path> paths = Files.walk(path)) {
            // Reverse order puts children before their parents, so each folder is empty when its
            // turn comes.
            paths.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void deleteFile(String path) {
        try {
            Files.deleteIfExists(Path.of(path));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static void copyFile(String file, String toFolder) {
        try {
            Files.createDirectories(Path.of(toFolder));
            // The copy keeps the file's name inside toFolder and overwrites a file of that name
            // already there.
            Files.copy(Path.of(file), Path.of(toFolder).resolve(Path.of(file).getFileName()), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    // copies the content of a folder into another
    public static void copyFolder(String fromFolder, String toFolder) {
        // Files.walk yields the root first, as an empty relative path, so toFolder itself is
        // created, and every folder comes before what it holds. Files already in toFolder are
        // overwritten; other files there are left alone.
        Path from = Path.of(fromFolder);
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path source : paths.toList()) {
                // relativize gives a path on the source file system, so its string form is what
                // gets resolved against toFolder.
                Path target = Path.of(toFolder).resolve(from.relativize(source).toString());
                if (Files.isDirectory(source)) Files.createDirectories(target);
                else Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String readFile(String path) {
        try {
            return Files.readString(Path.of(path));
        } catch (IOException e) {
            throw new RuntimeException("Unable to read " + path + ", " + e.getMessage());
        }
    }

    public static void createFileWithContent(String folder, String fileName, Object content) {
        try {
            Files.createDirectories(Path.of(folder));
            // String.valueOf writes a null content as the text null. An existing file is replaced
            // by the new content.
            Files.writeString(Path.of(folder, fileName), String.valueOf(content));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
