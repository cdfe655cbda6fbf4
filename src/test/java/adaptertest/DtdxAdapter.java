/*
 * Turns a file's words into an XML Schema text with one element declaration per word, then parses
 * that text with XMLBeans and returns it as a SchemaDocument.
 */
package adaptertest;

import com.bea.workshop.xmlbeans.core.IContentAdapter;

import java.nio.charset.StandardCharsets;

import org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Status;

/**
 * The test bundle's adapter (src/test/adapter): a .dtdx file names string elements of the
 * namespace urn:dtdx.
 */
public class DtdxAdapter implements IContentAdapter {

    public SchemaDocument getSchemaDocument(IFile file) throws CoreException {
        // The default namespace is the XML Schema one, so type='string' refers to the built-in
        // string type.
        StringBuilder xsd = new StringBuilder("<schema xmlns='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:dtdx'>");
        try {
            // The contents are read as UTF-8, trimmed and split on runs of whitespace, so "alpha
            // beta" gives elements alpha and beta; an empty file still gives one element with an
            // empty name.
            for (String name : new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8).trim().split("\\s+")) {
                xsd.append("<element name='").append(name).append("' type='string'/>");
            }
            return SchemaDocument.Factory.parse(xsd.append("</schema>").toString());
        }
        catch (Exception e) {
            // Any failure, a parse error included, becomes a CoreException whose error status
            // carries the exception's message.
            throw new CoreException(Status.error(e.getMessage()));
        }
    }
}
