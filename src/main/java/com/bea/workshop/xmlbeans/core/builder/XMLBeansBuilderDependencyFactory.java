/*
 * Creates the helpers an XMLBeans build uses: state, full builder, incremental builder and filer.
 * Each is constructed from the builder or prefs plus a utility obtained from the inherited
 * getXMLBeansUtil.
 */
package com.bea.workshop.xmlbeans.core.builder;

import com.bea.workshop.common.builder.core.IFullBuilder;
import com.bea.workshop.xmlbeans.core.XMLBeansDependencyFactory;
import com.bea.workshop.xmlbeans.core.XMLBeansPrefs;
import com.bea.workshop.xmlbeans.core.builder.verdep.XMLBeansFiler;
import com.bea.workshop.xmlbeans.core.builder.verdep.XMLBeansFullBuilder;
import com.bea.workshop.xmlbeans.core.builder.verdep.XMLBeansIncrementalBuilder;
import com.bea.workshop.xmlbeans.core.builder.verdep.XMLBeansState;

public final class XMLBeansBuilderDependencyFactory 
    extends XMLBeansDependencyFactory 
    implements IXMLBeansBuilderDependencyFactory {

    public IXMLBeansState createXMLBeansState(XMLBeansPrefs prefs) {
        // getXMLBeansUtil makes a fresh instance on each call, so every object created here gets
        // its own utility rather than a shared one.
        return new XMLBeansState(prefs, getXMLBeansUtil());
    }

    public IFullBuilder createXMLBeansFullBuilder(XMLBeansBuilder builder) {
        return new XMLBeansFullBuilder(builder, getXMLBeansUtil());
    }
    
    public IXMLBeansIncrementalBuilder createXMLBeansIncrementalBuilder(XMLBeansBuilder builder) {
        return new XMLBeansIncrementalBuilder(builder, getXMLBeansUtil());
    }
    
    /**
     * Declared to return Object, so callers must cast the result to the filer type they need.
     */
    public Object createXMLBeansFiler(XMLBeansBuilder builder) {
        return new XMLBeansFiler(builder, getXMLBeansUtil());
    }
        
}
