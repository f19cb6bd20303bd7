/*
 * Defines the names and column declarations of two SQLite tables for page-to-page transition
 * statistics. The page table maps an autoincrement id to a URL. The transitions table holds a
 * source id, a destination id and the position of the transition in its source's history. Each
 * column enum pairs an SQL name with an SqLiteType, and getDeclaration joins them into the text
 * used when a table is created. toString returns the bare column name, so the enums can be passed
 * straight into String.format when queries are built.
 */
package com.talrotra.lib.game.cache.proxy.db;

import com.talrotra.lib.core.db.sql.SqLiteBaseType;
import com.talrotra.lib.core.db.sql.SqLiteType;
import com.talrotra.lib.core.db.sql.TableColumn;
import com.talrotra.lib.core.db.sql.TableColumnModifier;

final class SchemeTransitionsStatistics {

	static final String TABLE_GAME_PAGES = "GamePages";
	static final String TABLE_TRANSITIONS = "Transitions";

    /**
     * The order number is the only thing that records where a destination sat in its source's
     * list, because the table has no other ordering column.
     */
    enum TransitionsColumn implements TableColumn {
        SOURCE_GAME_PAGE_ID(new SqLiteType(SqLiteBaseType.INTEGER, TableColumnModifier.CAN_NOT_BE_NULL), "id_source"),
        DESTINATION_GAME_PAGE_ID(new SqLiteType(SqLiteBaseType.INTEGER, TableColumnModifier.CAN_NOT_BE_NULL), "id_destination"),
        HISTORY_ORDER_NUMBER(new SqLiteType(SqLiteBaseType.INTEGER, TableColumnModifier.CAN_NOT_BE_NULL), "history_order_number");

        private final String name;
        private final SqLiteType type;

        private TransitionsColumn(SqLiteType type, String name) {
            this.name = name;
            this.type = type;
        }

        @Override
        public String getDeclaration() {
            // Produces the column name, a space, then the type's own declaration text, e.g. "url "
            // followed by whatever SqLiteType renders for TEXT with CAN_NOT_BE_NULL.
            return name + " " + type.getDeclaration();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString(){
            return name;
        }
    }

    enum GamePagesColumn implements TableColumn {
        /**
         * The _id values are what the transitions table's source and destination columns hold.
         */
        ID(new SqLiteType(SqLiteBaseType.INTEGER, TableColumnModifier.PRIMARY_KEY, TableColumnModifier.AUTOINCREMENT), "_id"),
        URL(new SqLiteType(SqLiteBaseType.TEXT, TableColumnModifier.CAN_NOT_BE_NULL), "url");

        private final String name;
        private final SqLiteType type;

        private GamePagesColumn(SqLiteType type, String name) {
            this.name = name;
            this.type = type;
        }

        @Override
        public String getDeclaration() {
            return name + " " + type.getDeclaration();
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String toString(){
            return name;
        }
    }
}
