/*
 * SQLite type names; each constant's name() is written as-is into a column declaration.
 */
package com.talrotra.lib.core.db.sql;

public enum SqLiteBaseType {
    INTEGER, DATETIME, TEXT
}
