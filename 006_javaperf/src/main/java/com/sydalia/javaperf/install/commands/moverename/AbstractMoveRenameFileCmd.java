/*
 * Adds to the move/rename base a cached JDOM document for the one XML file that the subclass names
 * in getFilePath: the file is parsed on the first getDocument call, edited in memory by the
 * subclass and written back over the same path by writeDocument.
 */
package com.sydalia.javaperf.install.commands.moverename;

import com.sydalia.javaperf.install.I3EventQueue;

import java.io.File;
import java.io.FileWriter;

import org.jdom.Document;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

public abstract class AbstractMoveRenameFileCmd
    extends AbstractMoveRenameCmd {

    private Document document;

    public AbstractMoveRenameFileCmd(I3EventQueue eventQueue, String i3Home)
        throws Exception {
        super(eventQueue, i3Home);
    }

    protected abstract File getFilePath();

    /**
     * Parses only once per instance, so later calls return the same edited tree that writeDocument
     * saves.
     */
    protected Document getDocument() throws Exception{
        if(document == null){
            SAXBuilder sax = new SAXBuilder();
            document = sax.build(getFilePath());
        }
        return document;
    }

    protected void writeDocument() throws Exception {
        XMLOutputter outputter = new XMLOutputter();
        FileWriter writer = new FileWriter(getFilePath());
        outputter.output(getDocument(), writer);
        writer.close();
    }
}
