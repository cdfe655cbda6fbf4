package com.bea.workshop.common.builder.core;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;

/**
 * Walks a whole project for a full build.
 */
public interface IFullBuilder extends IResourceVisitor {

    /**
     * @return The message shown when the full build begins.
     */
    String getBeginResource();

    boolean visit(IResource resource) throws CoreException;
}
