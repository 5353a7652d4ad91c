package com.zalririx.enterprise.data.util.stax.parser;

import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

/**
 * Splits an XML stream into records: each call to getNextRecord returns the next element with the
 * given local name, whatever its namespace, together with everything under it, as XML text.
 */
public class XMLRecordSplitter {

    private final XMLEventReader reader;
    private final String elementLocalName;
    /**
     * One factory is shared by every record, so each record gets the same namespace repairing.
     */
    private final XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();

    public XMLRecordSplitter(InputStream in, String elementLocalName) throws XMLStreamException {
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        // no DTDs or external entities are read from the stream
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        this.reader = inputFactory.createXMLEventReader(in);
        this.elementLocalName = elementLocalName;
        // Prefixes declared above the record are declared again inside it, so each record stands
        // on its own.
        outputFactory.setProperty(XMLOutputFactory.IS_REPAIRING_NAMESPACES, Boolean.TRUE);
    }

    /**
     * @return the next record as XML text, or null when the stream holds no further one
     */
    public String getNextRecord() throws XMLStreamException {
        // Events before a matching start element are dropped, including text between records.
        while (reader.hasNext()) {
            XMLEvent event = reader.nextEvent();
            // An element with the same local name nested inside a record stays inside that record,
            // because the depth count below consumes it.
            if (event.isStartElement()
                    && elementLocalName.equals(event.asStartElement().getName().getLocalPart())) {
                StringWriter record = new StringWriter();
                XMLEventWriter writer = outputFactory.createXMLEventWriter(record);
                writer.add(event);
                // Depth counts the open elements of the record. For <r><a/></r> it goes 1, 2, 1,
                // 0, and the record ends at 0.
                int depth = 1;
                while (depth > 0) {
                    // A stream that ends inside a record makes this throw instead of returning
                    // part of a record.
                    event = reader.nextEvent();
                    writer.add(event);
                    if (event.isStartElement()) {
                        depth++;
                    } else if (event.isEndElement()) {
                        depth--;
                    }
                }
                // The writer is closed before the text is read, so everything written has been
                // flushed into the StringWriter.
                writer.close();
                return record.toString();
            }
        }
        // Once the stream is exhausted, every later call also returns null.
        return null;
    }

    /**
     * This does not close the InputStream, which the caller still owns.
     */
    public void close() throws XMLStreamException {
        reader.close();
    }
}
