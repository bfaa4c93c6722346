// Stand-in for the persistence framework's database adapter interface.
package com.adventnet.db.adapter;

import java.util.Map;
import java.util.Properties;

public interface DBAdapter {
    void initialize(Properties props) throws Exception;

    void setUpDB(String url, String userName, String password) throws Exception;

    void setSQLGenerator(SQLGenerator sqlGenerator);

    /** Drops the tables of the loaded data dictionary from the database the map names. */
    void dropAllTables(Map properties) throws Exception;

    void shutDownDB(String url, String userName, String password) throws Exception;
}
