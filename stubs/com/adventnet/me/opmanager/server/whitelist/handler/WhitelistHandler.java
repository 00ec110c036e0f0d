// Stand-in for the server's file-integrity whitelist: the file <install>/conf/whitelist.txt, one entry a line as
// folder, file name, SHA-256 checksum and status, tab-separated.
package com.adventnet.me.opmanager.server.whitelist.handler;

import com.adventnet.nms.util.PureUtils;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

public class WhitelistHandler {

    private static final WhitelistHandler INSTANCE = new WhitelistHandler();

    public static WhitelistHandler getInstance() {
        return INSTANCE;
    }

    public void updateWhitelistedFileChecksum(String folder, String fileName) throws Exception {
        addNewWhitelistedFile(folder, fileName, null);
    }

    // a null status keeps the entry's status (Whitelisted when new)
    public void addNewWhitelistedFile(String folder, String fileName, String status) throws Exception {
        folder = folder.replaceFirst("^/", "");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(Paths.get(PureUtils.rootDir, folder, fileName)));
        Path whitelist = Paths.get(PureUtils.rootDir, "conf", "whitelist.txt");
        String entryStart = folder + "\t" + fileName + "\t";
        List<String> entries = new ArrayList<>();
        if (Files.exists(whitelist)) {
            for (String entry : Files.readAllLines(whitelist)) {
                if (!entry.startsWith(entryStart)) {
                    entries.add(entry);
                } else if (status == null) {
                    status = entry.substring(entry.lastIndexOf('\t') + 1);
                }
            }
        }
        entries.add(entryStart + String.format("%064x", new BigInteger(1, digest)) + "\t" + (status == null ? "Whitelisted" : status));
        Files.write(whitelist, entries);
    }
}
