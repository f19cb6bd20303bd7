/*
 * Builds a column's type clause: the base type name followed by its modifiers in the order given.
 */
package com.talrotra.lib.core.db.sql;

public final class SqLiteType {

    private final SqLiteBaseType baseType;
    private final TableColumnModifier[] modifiers;

    public SqLiteType(SqLiteBaseType baseType, TableColumnModifier... modifiers) {
        this.baseType = baseType;
        this.modifiers = modifiers;
    }

    public String getDeclaration() {
        StringBuilder result = new StringBuilder(baseType.name());
        // For example, INTEGER with PRIMARY_KEY and AUTOINCREMENT gives "INTEGER PRIMARY KEY
        // AUTOINCREMENT"; with no modifiers it gives just "TEXT".
        for (int i = 0, modifiersLength = modifiers.length; i < modifiersLength; i++)
            result.append(' ').append(modifiers[i].getDeclaration());
        return result.toString();
    }
}
