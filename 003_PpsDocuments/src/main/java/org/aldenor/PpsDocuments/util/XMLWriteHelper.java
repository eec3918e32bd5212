package org.aldenor.PpsDocuments.util;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

public  class XMLWriteHelper {

    public static void writeIndent(XMLStreamWriter writer , int depth) throws XMLStreamException {
        for (int i = 0; i < depth; i++) {
            writer.writeCharacters("  ");
        }
    }


    public static void writeNewLine(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeCharacters("\r\n");
    }

    public static void writeXmlHeader(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeProcessingInstruction("xml","version=\"1.0\" encoding=\"utf-8\"");
        writeNewLine(writer);
    }

    public static void writeXmlNs(XMLStreamWriter writer,String ns) throws XMLStreamException {
        writer.writeAttribute("xmlns" ,ns);
    }


}
