/*
 * Holds the DESC groups of one AREADESC element, keyed by their descname attribute, and builds
 * itself from XML through unmarshal. CommStyleInfo calls unmarshal for each AREADESC it finds, and
 * each DESC is in turn handed to DescContainer.unmarshal.
 */
package com.huawei.communicate.impl.core.ssl.util;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AreaDescContainer {
    public static final String TAGNAME = "AREADESC";// definition of node
    public static final String AREA_NAME_ATTR_NAME = "areaname";// name of
                                                                // element
    private Map<String, DescContainer> descMap = new HashMap<String, DescContainer>();

    // get desc container by desc name
    public DescContainer getDescContainer(String descname) {
        // Returns null when no DESC with that name was loaded.
        return descMap.get(descname);
    }

    // add desc container
    public void addDescContainer(String descname, DescContainer descContainer) {
        if (descContainer == null) {
            return;
        }
        // A repeated descname replaces the earlier entry, so the last DESC in document order wins.
        descMap.put(descname, descContainer);
    }

    static AreaDescContainer unmarshal(Element element) {
        if (element == null) {
            return null;
        }

        AreaDescContainer areaDescContainer = new AreaDescContainer();
        // getElementsByTagName matches DESC elements at any depth below this element, not only its
        // direct children.
        NodeList descNodeList = element.getElementsByTagName(
                DescContainer.TAGNAME);
        int len = descNodeList.getLength();
        for (int i = 0; i < len; ++i) {
            Element descElement = (Element) descNodeList.item(i);
            areaDescContainer.addDescContainer(
                    descElement.getAttribute(DescContainer.DESC_NAME_ATTR_NAME),
                    DescContainer.unmarshal(descElement));
        }
        return areaDescContainer;
    }
}
