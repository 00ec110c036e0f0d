// Stand-in for the server's database: the InstalledPatchDetails table is the file <install>/conf/InstalledPatchDetails.txt,
// one row a line as BUILD_NUMBER,STATUS, oldest first.
package com.adventnet.me.opmanager.server.api;

import com.adventnet.nms.util.PureUtils;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class APIDBUtil {

    private static final APIDBUtil INSTANCE = new APIDBUtil();

    public static APIDBUtil getInstance() {
        return INSTANCE;
    }

    public DataObject getInstalledPatchDetailsDO(String status) throws IOException {
        DataObject patchDetails = null;
        for (String line : Files.readAllLines(Paths.get(PureUtils.rootDir, "conf", "InstalledPatchDetails.txt"))) {
            String[] columns = line.split(",");
            if (columns.length == 2 && columns[1].trim().equals(status)) {
                if (patchDetails == null) {
                    patchDetails = new DataObject();
                }
                Row row = new Row("InstalledPatchDetails");
                row.set("BUILD_NUMBER", Long.valueOf(columns[0].trim()));
                patchDetails.addRow(row);
            }
        }
        return patchDetails;
    }
}
