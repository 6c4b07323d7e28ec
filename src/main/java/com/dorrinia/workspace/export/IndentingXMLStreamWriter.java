/*
 * Wraps another XMLStreamWriter and pretty-prints while passing every call through. Each start
 * element, comment, processing instruction and DTD gets a line break and two spaces per enclosing
 * element, unless the enclosing element already holds text. A stack keeps one flag pair per open
 * element. Start elements push a pair, and writeEndElement pops it, putting the end tag on its own
 * line only when the element had child elements but no text. Empty elements and attributes pass
 * straight through, so they never count as children or cause a break.
 */
package com.dorrinia.workspace.export;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * XMLStreamWriter that writes through another one and puts each start tag on its own line,
 * indented by its depth. Inside an element that already holds text nothing is added, and empty
 * elements (line breaks in running text) are written in place, so text content stays as it is.
 */
public class IndentingXMLStreamWriter implements XMLStreamWriter {

    private static final String INDENT = "  ";

    private final XMLStreamWriter out;
    /** One entry per open element: {has child elements, has text}. */
    private final Deque<boolean[]> open = new ArrayDeque<boolean[]>();
    /**
     * Stays false until the first node or writeStartDocument, so output never begins with a blank
     * line.
     */
    private boolean started;

    public IndentingXMLStreamWriter(XMLStreamWriter out) {
        this.out = out;
    }

    /**
     * Writes to the wrapped writer directly rather than through this.writeCharacters, so the
     * indentation never marks an element as holding text.
     */
    private void newLine(int depth) throws XMLStreamException {
        StringBuilder sb = new StringBuilder("\n");
        for (int i = 0; i < depth; i++) {
            sb.append(INDENT);
        }
        out.writeCharacters(sb.toString());
    }

    /** Line break before a start tag or a top-level node. */
    private void beforeNode() throws XMLStreamException {
        boolean[] parent = open.peek();
        if (parent == null) {
            // Top-level nodes after the first, such as the root after the XML declaration or a
            // comment, start on an unindented new line.
            if (started) {
                newLine(0);
            }
        } else if (!parent[1]) {
            // Records the child so the parent's end tag later goes on its own line.
            parent[0] = true;
            // The depth is the number of enclosing elements, so a child of the root gets one
            // indent.
            newLine(open.size());
        }
        started = true;
    }

    private void onStartElement() throws XMLStreamException {
        beforeNode();
        // Pushed after beforeNode so the new element's break uses its parent's depth, not its own.
        open.push(new boolean[2]);
    }

    private void onText() {
        boolean[] current = open.peek();
        if (current != null) {
            // Only the innermost open element is marked; text outside any element records nothing.
            current[1] = true;
        }
    }

    @Override
    public void writeStartElement(String localName) throws XMLStreamException {
        onStartElement();
        out.writeStartElement(localName);
    }

    @Override
    public void writeStartElement(String namespaceURI, String localName) throws XMLStreamException {
        onStartElement();
        out.writeStartElement(namespaceURI, localName);
    }

    @Override
    public void writeStartElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
        onStartElement();
        out.writeStartElement(prefix, localName, namespaceURI);
    }

    @Override
    public void writeEmptyElement(String namespaceURI, String localName) throws XMLStreamException {
        // Not passed through beforeNode, so <p>a<br/>b</p> stays on one line.
        out.writeEmptyElement(namespaceURI, localName);
    }

    @Override
    public void writeEmptyElement(String prefix, String localName, String namespaceURI) throws XMLStreamException {
        out.writeEmptyElement(prefix, localName, namespaceURI);
    }

    @Override
    public void writeEmptyElement(String localName) throws XMLStreamException {
        out.writeEmptyElement(localName);
    }

    @Override
    public void writeEndElement() throws XMLStreamException {
        // Calls must balance: with no element open, ArrayDeque.pop throws NoSuchElementException.
        boolean[] current = open.pop();
        // For <a><b>x</b></a>, b held text, so </b> stays on its line; a had a child and no text,
        // so </a> starts a new line at depth 0.
        if (current[0] && !current[1]) {
            newLine(open.size());
        }
        out.writeEndElement();
    }

    @Override
    public void writeEndDocument() throws XMLStreamException {
        // Closes the elements still open through writeEndElement, so they follow the same line
        // rules.
        while (!open.isEmpty()) {
            writeEndElement();
        }
        out.writeEndDocument();
    }

    @Override
    public void close() throws XMLStreamException {
        out.close();
    }

    @Override
    public void flush() throws XMLStreamException {
        out.flush();
    }

    @Override
    public void writeAttribute(String localName, String value) throws XMLStreamException {
        out.writeAttribute(localName, value);
    }

    @Override
    public void writeAttribute(String prefix, String namespaceURI, String localName, String value)
            throws XMLStreamException {
        out.writeAttribute(prefix, namespaceURI, localName, value);
    }

    @Override
    public void writeAttribute(String namespaceURI, String localName, String value) throws XMLStreamException {
        out.writeAttribute(namespaceURI, localName, value);
    }

    @Override
    public void writeNamespace(String prefix, String namespaceURI) throws XMLStreamException {
        out.writeNamespace(prefix, namespaceURI);
    }

    @Override
    public void writeDefaultNamespace(String namespaceURI) throws XMLStreamException {
        out.writeDefaultNamespace(namespaceURI);
    }

    @Override
    public void writeComment(String data) throws XMLStreamException {
        beforeNode();
        out.writeComment(data);
    }

    @Override
    public void writeProcessingInstruction(String target) throws XMLStreamException {
        beforeNode();
        out.writeProcessingInstruction(target);
    }

    @Override
    public void writeProcessingInstruction(String target, String data) throws XMLStreamException {
        beforeNode();
        out.writeProcessingInstruction(target, data);
    }

    @Override
    public void writeCData(String data) throws XMLStreamException {
        // CDATA counts as text, so later children of this element are written without breaks.
        onText();
        out.writeCData(data);
    }

    @Override
    public void writeDTD(String dtd) throws XMLStreamException {
        beforeNode();
        out.writeDTD(dtd);
    }

    @Override
    public void writeEntityRef(String name) throws XMLStreamException {
        // An entity reference is text too, so adding a break next to it would change the content.
        onText();
        out.writeEntityRef(name);
    }

    @Override
    public void writeStartDocument() throws XMLStreamException {
        // Marks output as started so the root element begins on the line after the declaration.
        started = true;
        out.writeStartDocument();
    }

    @Override
    public void writeStartDocument(String version) throws XMLStreamException {
        started = true;
        out.writeStartDocument(version);
    }

    @Override
    public void writeStartDocument(String encoding, String version) throws XMLStreamException {
        started = true;
        out.writeStartDocument(encoding, version);
    }

    @Override
    public void writeCharacters(String text) throws XMLStreamException {
        onText();
        out.writeCharacters(text);
    }

    @Override
    public void writeCharacters(char[] text, int start, int len) throws XMLStreamException {
        onText();
        out.writeCharacters(text, start, len);
    }

    @Override
    public String getPrefix(String uri) throws XMLStreamException {
        return out.getPrefix(uri);
    }

    @Override
    public void setPrefix(String prefix, String uri) throws XMLStreamException {
        out.setPrefix(prefix, uri);
    }

    @Override
    public void setDefaultNamespace(String uri) throws XMLStreamException {
        out.setDefaultNamespace(uri);
    }

    @Override
    public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
        out.setNamespaceContext(context);
    }

    @Override
    public NamespaceContext getNamespaceContext() {
        return out.getNamespaceContext();
    }

    @Override
    public Object getProperty(String name) throws IllegalArgumentException {
        return out.getProperty(name);
    }
}
