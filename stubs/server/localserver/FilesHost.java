/*
 * Local replacement for a file host (files.example and any host without a class of its own): serves
 * the files under the repository's servers/<host>/ folder as they are.
 */
package localserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

final class FilesHost implements LocalServer.Host {
    private final File mFolder;

    FilesHost(File folder) {
        mFolder = folder;
    }

    @Override
    public void handle(Request request) throws IOException {
        final File file = new File(mFolder, request.path);
        if (!file.isFile() || !file.getCanonicalPath().startsWith(mFolder.getCanonicalPath())) {
            request.reply(404, "text/plain", new byte[0]);
            return;
        }
        request.reply(200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }
}
