/*
 * Top of the parsed configuration tree: maps each AREADESC areaname to its AreaDescContainer,
 * built by unmarshal from the document root that CommStyleManager supplies. Values are read by
 * chaining lookups by area name, desc name and parameter name.
 */
package com.huawei.communicate.impl.core.ssl.util;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CommStyleInfo {
    private Map<String, AreaDescContainer> areaDescMap =
            new HashMap<String, AreaDescContainer>();

    // get area desc container by area name
    public AreaDescContainer getAreaDescContainer(String areaDescName) {
        // Returns null for an area name that was not in the file, so callers must check before
        // chaining further lookups.
        return areaDescMap.get(areaDescName);
    }

    public void addAreaDescContainer(String areaname,
            AreaDescContainer areadesccontainer) {
        if (areadesccontainer == null) {
            return;
        }
        // Duplicate area names overwrite, keeping the last AREADESC in document order.
        areaDescMap.put(areaname, areadesccontainer);
    }

    static CommStyleInfo unmarshal(Element element) {
        if (element == null) {
            return null;
        }

        CommStyleInfo commstyleinfo = new CommStyleInfo();
        NodeList areaDescNodeList =
                element.getElementsByTagName(AreaDescContainer.TAGNAME);
        int len = areaDescNodeList.getLength();
        for (int i = 0; i < len; ++i) {
            Element areaDescEle = (Element) areaDescNodeList.item(i);
            commstyleinfo.addAreaDescContainer(
                    areaDescEle.getAttribute(
                            AreaDescContainer.AREA_NAME_ATTR_NAME),
                    AreaDescContainer.unmarshal(areaDescEle));
        }
        return commstyleinfo;
    }
}
