/*
 * Parses a checksum file into a map from file name to checksum, one "name,value" pair per line.
 */
package cn.uc.gamesdk.sa.b;

import cn.uc.gamesdk.sa.d.Checks;
import cn.uc.gamesdk.sa.d.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class ChecksumReader {
    /**
     * Reads a file-name to checksum map.
     *
     * @param file The file from which read the map.
     * @return The file-name to checksum map.
     */
    public static Map<String, String> readChecksums(File file) {
        Map<String, String> result = new HashMap<String, String>();
        if ((file != null) && file.exists()) {
            BufferedReader reader = null;
            try {
                InputStream istream = new FileInputStream(file);
                reader = new BufferedReader(new InputStreamReader(istream));
                for (String line; (line = reader.readLine()) != null;) {
                    String[] splits = line.split(",");
                    // Lines with fewer than two comma-separated fields are skipped and extra
                    // fields are ignored; for example "core.dex,ab12" maps core.dex to ab12, while
                    // "core.dex," splits to one field and is dropped. A repeated name keeps its
                    // last value, and a null or missing file gives an empty map.
                    if (splits.length >= 2) {
                        result.put(splits[0], splits[1]);
                    }
                }
                reader.close();
            } catch (Exception e) {
                Checks.onException(e);
            } finally {
                FileUtils.closeQuietly(reader);
            }
        }
        return result;
    }
}
