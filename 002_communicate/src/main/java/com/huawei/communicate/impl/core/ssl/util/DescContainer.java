/*
 * Holds the name/value parameters of one DESC element, filled by unmarshal from its PARA elements
 * and read by getParasItemValue. It is the innermost level of the area, desc and parameter lookup.
 */
package com.huawei.communicate.impl.core.ssl.util;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DescContainer {
    public static final String TAGNAME = "DESC";// definition of node
    public static final String DESC_NAME_ATTR_NAME = "descname";// name of
                                                                // element
    private Map<String, String> paramMap = new HashMap<String, String>();

    // get parameter value by parameter name
    public String getParasItemValue(String paramName) {
        // Returns null when the parameter was not defined in this DESC.
        return paramMap.get(paramName);
    }

    // add parameter into desc container
    public void addParaContainer(String name, String value) {
        // A repeated name overwrites the previous value, so the last PARA in document order wins.
        paramMap.put(name, value);
    }

    static DescContainer unmarshal(Element element) {
        if (element == null) {
            return null;
        }

        DescContainer descContainer = new DescContainer();
        NodeList paraNodeList =
                element.getElementsByTagName("PARA");
        int len = paraNodeList.getLength();
        for (int i = 0; i < len; ++i) {
            Element paraDescNode = (Element) paraNodeList.item(i);
            descContainer
                    .addParaContainer(
                            paraDescNode.getAttribute("name"), paraDescNode
                                    .getAttribute("value"));
        }
        return descContainer;
    }

}
