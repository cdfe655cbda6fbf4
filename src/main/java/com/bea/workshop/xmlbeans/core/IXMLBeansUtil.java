package com.bea.workshop.xmlbeans.core;

/**
 * The utility for the XMLBeans version in use, handed to the filer, the state and the builders.
 */
public interface IXMLBeansUtil {
}
