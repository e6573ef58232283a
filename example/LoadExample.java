import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

import cn.ralbelio.gb8a.gbloadapi.GBLoadClient;
import cn.ralbelio.gb8a.gbloadapi.Row;
import cn.ralbelio.gb8a.gbloadapi.Statement;

/**
 * Loads rows read from standard input, one a line with tab-separated values (an empty
 * value is NULL), into a table, then prints the commit result and the error rows.
 *
 * Arguments: HOSTS (comma-separated) PORT DB TABLE COLUMNS (comma-separated)
 */
public class LoadExample {
    public static void main(String[] args) throws Exception {
        GBLoadClient gbc = new GBLoadClient();
        gbc.connect(new ArrayList<String>(Arrays.asList(args[0].split(","))), Integer.parseInt(args[1]), "", "");
        Statement stmt = gbc.startLoad(args[2], args[3], Arrays.asList(args[4].split(",")));

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        int sent = 0;
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            Row row = new Row(stmt);
            row.beginRow();
            for (String val : line.split("\t", -1)) {
                if (val.isEmpty()) {
                    row.appendNull();
                } else {
                    row.appendValue(val);
                }
            }
            row.endRow();
            stmt.addRow(row);
            sent++;
        }

        System.out.println("rows sent: " + sent);
        System.out.println("commit: " + gbc.commit());
        System.out.println("error rows: " + stmt.getDataErrorCount(args[2], args[3]));
        System.out.print(stmt.getDataErrorContent(10));
        gbc.disconnect();
    }
}
