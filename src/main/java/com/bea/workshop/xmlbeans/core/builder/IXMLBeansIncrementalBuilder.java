package com.bea.workshop.xmlbeans.core.builder;

import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;

public interface IXMLBeansIncrementalBuilder extends IResourceDeltaVisitor {

    String getBeginResource();

    boolean visit(IResourceDelta delta) throws CoreException;

    /**
     * @return True when the delta touches a file that the builder compiles.
     */
    boolean hasRelevantChanges(IResourceDelta delta) throws CoreException;
}
