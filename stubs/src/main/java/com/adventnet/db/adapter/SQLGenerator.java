// Stand-in for the persistence framework's SQL generator interface.
package com.adventnet.db.adapter;

public interface SQLGenerator {
    String getSQLForDrop(String tableName);
}
