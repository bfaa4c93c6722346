// Stand-in for the application server's datasource scanner: reads a -ds.xml datasource file.
package com.adventnet.ds.util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DSPropScanner {
    /** ConnectionURL, UserName, Password and DriverClass of the first datasource in the file. */
    public Map parseDS(String dsFile) throws Exception {
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(dsFile));
        Map<String, String> props = new HashMap<String, String>();
        props.put("ConnectionURL", text(doc, "connection-url"));
        props.put("UserName", text(doc, "user-name"));
        String password = text(doc, "password");
        props.put("Password", password == null ? "" : password);
        props.put("DriverClass", text(doc, "driver-class"));
        return props;
    }

    private static String text(Document doc, String tag) {
        NodeList nodes = doc.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
