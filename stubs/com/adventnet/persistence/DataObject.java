// Stand-in for the persistence framework's DataObject: the rows a query gave, in their order.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.List;

public class DataObject {

    private final List<Row> rows = new ArrayList<>();

    public void addRow(Row row) {
        rows.add(row);
    }

    public Row getFirstRow(String tableName) {
        for (Row row : rows) {
            if (row.getTableName().equals(tableName)) {
                return row;
            }
        }
        return null;
    }
}
