// Stand-in for the licensing library's licence file parser (its own plain XML: License, User name=, Evaluation days= expiry=, Key).
package com.adventnet.tools.prevalent;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class InputFileParser {
    private final DataClass dataClass;

    public InputFileParser(String licenseFile) throws IOException {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(licenseFile)).getDocumentElement();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Not a licence file: " + licenseFile, e);
        }
        Vector<String> users = new Vector<String>();
        NodeList userNodes = root.getElementsByTagName("User");
        for (int i = 0; i < userNodes.getLength(); i++) {
            users.add(((Element) userNodes.item(i)).getAttribute("name"));
        }
        NodeList key = root.getElementsByTagName("Key");
        NodeList evaluation = root.getElementsByTagName("Evaluation");
        Element eval = evaluation.getLength() == 0 ? null : (Element) evaluation.item(0);
        dataClass = new DataClass(key.getLength() == 0 ? null : key.item(0).getTextContent().trim(), users,
                eval == null ? 0 : Integer.parseInt(eval.getAttribute("days")), eval == null ? null : eval.getAttribute("expiry"));
    }

    public DataClass getDataClass() {
        return dataClass;
    }
}
