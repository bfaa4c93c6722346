// Stand-in for the persistence framework's data dictionary loader: reads the table names of a meta-dd.xml.
package com.adventnet.db.persistence.metadata.util;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

public class MetaDataUtil {
    private static final List<String> tableNames = new ArrayList<String>();

    public static synchronized void loadDataDictionary(URL url, boolean createTables) throws Exception {
        NodeList tables = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(url.openStream()).getElementsByTagName("table");
        tableNames.clear();
        for (int i = 0; i < tables.getLength(); i++) {
            tableNames.add(tables.item(i).getAttributes().getNamedItem("name").getNodeValue());
        }
    }

    public static synchronized List<String> getTableNames() {
        return new ArrayList<String>(tableNames);
    }
}
