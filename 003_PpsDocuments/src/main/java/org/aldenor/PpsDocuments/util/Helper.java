package org.aldenor.PpsDocuments.util;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.validation.SchemaFactory;
import javax.xml.xpath.XPathFactory;

public final class Helper {
    public static final XMLOutputFactory xmlOutputFactory=  XMLOutputFactory.newInstance();
    public static final SchemaFactory schemaFactory= SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
    public static final SAXParserFactory parserFactory = SAXParserFactory.newInstance();
    public static final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    public static DatatypeFactory datatypeFactory = null;
    public static final XMLInputFactory xmlFactory = XMLInputFactory.newInstance();
    public static final XPathFactory xpathFactory =  XPathFactory.newInstance();


    static {
        try {
            datatypeFactory = DatatypeFactory.newInstance();
        } catch (DatatypeConfigurationException e) {
            e.printStackTrace();
        }
    }
}
