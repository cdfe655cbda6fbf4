/*
 * Hands out the IXMLBeansUtil object through its one getter.
 */
package com.bea.workshop.xmlbeans.core;

public interface IXMLBeansDependencyFactory {

    IXMLBeansUtil getXMLBeansUtil();
}
