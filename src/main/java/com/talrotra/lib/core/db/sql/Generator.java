/*
 * Static helpers that turn enum constants and TableColumn declarations into SQL text.
 */
package com.talrotra.lib.core.db.sql;

public final class Generator {

    private Generator() {
    }

    /**
     * Uses each constant's toString(), not name(), so an enum that overrides toString controls the
     * output; FilesListProjection.ID gives "_id".
     */
    public static String[] asStrings(Enum[] values) {
        String[] result = new String[values.length];
        for (int i = 0, length = result.length; i < length; i++)
            result[i] = values[i].toString();
        return result;
    }

    public static String generateTableCreation(String tableName, TableColumn[] columns) {
        if (tableName == null)
            throw new IllegalArgumentException("'tableName' must be non-null reference");
        if (columns == null)
            throw new IllegalArgumentException("'columns' must be non-null reference");

        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append(tableName).append(" (");
        // The last column is written apart so that it closes with ");" instead of a comma. For
        // example, two columns give "CREATE TABLE T ( a INTEGER, b TEXT);". An empty array makes
        // lastIndex -1, and indexing with it throws ArrayIndexOutOfBoundsException.
        int lastIndex = columns.length - 1;
        for (int i = 0; i < lastIndex; i++)
            sql.append(' ').append(columns[i].getDeclaration()).append(',');
        sql.append(' ').append(columns[lastIndex].getDeclaration()).append(");");

        return sql.toString();
    }
}
