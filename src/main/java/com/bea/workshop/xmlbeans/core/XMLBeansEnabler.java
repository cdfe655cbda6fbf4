package com.bea.workshop.xmlbeans.core;

import com.bea.workshop.xmlbeans.core.builder.verdep.XMLBeansState;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;

public final class XMLBeansEnabler {

    private XMLBeansEnabler() {
    }

    /**
     * Creates the folder and its missing parent folders, each marked derived and recorded in the
     * state's folders.
     */
    public static void createFolder(IFolder folder, XMLBeansState state) throws CoreException {
        IContainer parent = folder.getParent();
        if (!parent.exists() && parent instanceof IFolder) {
            createFolder((IFolder) parent, state);
        }
        folder.create(true, true, null);
        folder.setDerived(true, null);
        state.addFolder(folder);
    }
}
