// Stand-in for the persistence framework's Row: one table row, its values by column name.
package com.adventnet.persistence;

import java.util.HashMap;
import java.util.Map;

public class Row {

    private final String tableName;
    private final Map<String, Object> values = new HashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
    }

    public Object get(String columnName) {
        return values.get(columnName);
    }
}
