/*
 * Holds the name and columns of the one table used by the HTML content cache. Each FileInfoColumn
 * pairs a column name with a SqLiteType. getDeclaration gives the text Generator joins into CREATE
 * TABLE, while getName and toString give the bare name used in queries and ContentValues.
 */
package com.talrotra.lib.core.db.cache;

import com.talrotra.lib.core.db.sql.SqLiteBaseType;
import com.talrotra.lib.core.db.sql.SqLiteType;
import com.talrotra.lib.core.db.sql.TableColumn;
import com.talrotra.lib.core.db.sql.TableColumnModifier;

final class SchemeHtmlContentCache {

    static final String TABLE_NAME_LOCAL_FILES = "HtmlCacheFiles";

    static enum FileInfoColumn implements TableColumn {
        /**
         * Declaration order is the column order in the created table; this gives "_id INTEGER
         * PRIMARY KEY AUTOINCREMENT".
         */
        ID(new SqLiteType(SqLiteBaseType.INTEGER, TableColumnModifier.PRIMARY_KEY, TableColumnModifier.AUTOINCREMENT), "_id"),
        FILE_LOCAL_PATH(new SqLiteType(SqLiteBaseType.TEXT, TableColumnModifier.CAN_NOT_BE_NULL), "file_local_path"),
        /**
         * No modifiers, so the hash column accepts null.
         */
        FILE_HASH(new SqLiteType(SqLiteBaseType.TEXT), "file_hash");

        private final String name;
        private final SqLiteType type;

        private FileInfoColumn(SqLiteType type, String name) {
            this.name = name;
            this.type = type;
        }

        @Override
        public String getDeclaration() {
            // Adding the char ' ' to a String joins them with a space, for example "file_hash
            // TEXT".
            return name + ' ' + type.getDeclaration();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
