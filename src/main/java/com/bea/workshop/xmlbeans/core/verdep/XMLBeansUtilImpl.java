/*
 * Implements IXMLBeansUtil with an empty body and adds no members.
 */
package com.bea.workshop.xmlbeans.core.verdep;

import com.bea.workshop.xmlbeans.core.IXMLBeansUtil;

public class XMLBeansUtilImpl implements IXMLBeansUtil {
}
