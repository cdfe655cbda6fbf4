package com.bea.workshop.xmlbeans.core;

import org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;

/**
 * Turns a file of one extension into a schema. Other plug-ins contribute adapters through the
 * extension point com.bea.workshop.xmlbeans.core.contentAdapters.
 */
public interface IContentAdapter {

    /**
     * @return The schema that the file holds or describes.
     * @throws CoreException when the file cannot be turned into a schema; its message is shown
     *         on the file.
     */
    SchemaDocument getSchemaDocument(IFile file) throws CoreException;
}
