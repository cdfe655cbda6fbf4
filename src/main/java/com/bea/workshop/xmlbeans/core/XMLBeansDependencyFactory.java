/*
 * Supplies the XMLBeans utility, creating a new XMLBeansUtilImpl on every getXMLBeansUtil call.
 */
package com.bea.workshop.xmlbeans.core;

import com.bea.workshop.xmlbeans.core.verdep.XMLBeansUtilImpl;

public class XMLBeansDependencyFactory implements IXMLBeansDependencyFactory {

    public IXMLBeansUtil getXMLBeansUtil() {
        return new XMLBeansUtilImpl();
    }
    
}
