package com.bea.workshop.xmlbeans.core.builder;

import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;

/**
 * What XMLBeansBuilder keeps of a project between its builds.
 */
public interface IXMLBeansState {

    boolean hasBeenBuilt();

    void setBuilt();

    /**
     * @return The type system of the last compile, null when there is none.
     */
    Object getSchemaTypeSystem();

    Map<IFile, Long> getGenFiles();

    Set<IFolder> getFolders();

    void flush(boolean flushGeneratedFiles);
}
