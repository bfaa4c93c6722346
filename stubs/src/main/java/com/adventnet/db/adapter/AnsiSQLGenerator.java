// Stand-in for the persistence framework's SQL generators: plain SQL that H2, MariaDB, PostgreSQL and MSSQL accept.
package com.adventnet.db.adapter;

public class AnsiSQLGenerator implements SQLGenerator {
    public String getSQLForDrop(String tableName) {
        return "DROP TABLE IF EXISTS " + tableName;
    }
}
