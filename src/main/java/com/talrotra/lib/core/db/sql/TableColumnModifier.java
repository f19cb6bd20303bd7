/*
 * Column constraint keywords. getDeclaration returns the SQL text that SqLiteType appends after
 * the base type, in the order the modifiers were given.
 */
package com.talrotra.lib.core.db.sql;

public enum TableColumnModifier {
    PRIMARY_KEY("PRIMARY KEY"),
    CAN_NOT_BE_NULL("NOT NULL"),
    AUTOINCREMENT("AUTOINCREMENT"),
    DEFAULT_0("DEFAULT 0");

    private final String declaration;

    private TableColumnModifier(String declaration) {
        this.declaration = declaration;
    }

    public String getDeclaration() {
        return declaration;
    }
}
