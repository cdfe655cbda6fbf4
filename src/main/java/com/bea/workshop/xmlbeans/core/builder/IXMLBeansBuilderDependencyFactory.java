/*
 * Makes the parts of an XMLBeansBuilder for a project: its state from the prefs, then the full and
 * incremental walkers and the filer, each given that builder.
 */
package com.bea.workshop.xmlbeans.core.builder;

import com.bea.workshop.common.builder.core.IFullBuilder;
import com.bea.workshop.xmlbeans.core.XMLBeansPrefs;

public interface IXMLBeansBuilderDependencyFactory {

    IXMLBeansState createXMLBeansState(XMLBeansPrefs prefs);

    IFullBuilder createXMLBeansFullBuilder(XMLBeansBuilder builder);

    IXMLBeansIncrementalBuilder createXMLBeansIncrementalBuilder(XMLBeansBuilder builder);

    Object createXMLBeansFiler(XMLBeansBuilder builder);
}
