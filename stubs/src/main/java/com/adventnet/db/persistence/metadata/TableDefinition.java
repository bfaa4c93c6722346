// Stand-in for the persistence framework's table definition; its class loader finds the data dictionary.
package com.adventnet.db.persistence.metadata;

public class TableDefinition {
}
