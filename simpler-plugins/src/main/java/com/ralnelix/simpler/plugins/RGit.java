package com.ralnelix.simpler.plugins;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;

/** Clones a repository into a local folder, or pulls it when it is there already. */
public class RGit {

    private final String url;
    private final String localPath;
    private final CredentialsProvider credentialsProvider;
    private final List<String> log = new ArrayList<>();

    public RGit(String url, String localPath, String username, String token) {
        this.url = url;
        this.localPath = localPath;
        // No username means no credentials, as for a local or public repository. A missing token
        // becomes an empty password.
        this.credentialsProvider = username == null || username.isEmpty() ? null
                : new UsernamePasswordCredentialsProvider(username, token == null ? "" : token);
    }

    public void pullOrCloneRepositoryIfNotExists() {
        try {
            // Only a .git folder counts as a checkout. A plain folder at localPath is deleted and
            // cloned over.
            if (new File(localPath, ".git").exists()) {
                log.add("Pulling " + url + " at " + localPath);
                try (Git git = Git.open(new File(localPath))) {
                    PullResult result = git.pull().setCredentialsProvider(credentialsProvider).call();
                    // A pull that did not succeed, for example on merge conflicts, is treated as a
                    // failure rather than returning normally.
                    if (!result.isSuccessful()) {
                        throw new RuntimeException("Pull of " + url + " was not successful: " + result);
                    }
                }
                log.add("Pulled " + url);
            } else {
                log.add("Cloning " + url + " into " + localPath);
                // Leftovers without .git are removed so the clone starts from an empty target.
                RFiles.deleteFolderIfExists(localPath);
                Git.cloneRepository().setURI(url).setDirectory(new File(localPath))
                        .setCredentialsProvider(credentialsProvider).call().close();
                log.add("Cloned " + url);
            }
        } catch (Exception e) {
            // The error stays in the log as well as in the exception, so a caller that catches it
            // can still show the log.
            log.add("Error: " + e.getMessage());
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    public List<String> getLog() {
        return log;
    }
}
