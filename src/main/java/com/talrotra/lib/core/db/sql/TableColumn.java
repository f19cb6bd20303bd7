/*
 * Column contract: a full declaration for CREATE TABLE and a bare name for queries.
 */
package com.talrotra.lib.core.db.sql;

public interface TableColumn {

    String getDeclaration();

    String getName();
}
