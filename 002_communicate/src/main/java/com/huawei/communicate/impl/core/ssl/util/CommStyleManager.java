/*
 * Loads the communication-style XML file into a CommStyleInfo tree through one shared instance.
 * getAbsCommStyleFile checks that the file exists, parses it by its canonical path with a parser
 * built to refuse DTDs, external entities and XInclude, and hands the root element to
 * CommStyleInfo.unmarshal. Failures are logged and turned into a null result rather than thrown.
 */
package com.huawei.communicate.impl.core.ssl.util;

import java.io.File;
import java.io.IOException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public final class CommStyleManager {
    private static Logger logger =
            LoggerFactory.getLogger(CommStyleManager.class);

    /**
     * Created eagerly when the class loads; the manager keeps no per-file state, so one instance
     * serves every caller.
     */
    private static CommStyleManager instance = new CommStyleManager();

    private CommStyleManager() {
    }

    public static CommStyleManager getInstance() {
        return instance;
    }
    
    // get algorithm type information from configure file
    public CommStyleInfo getAbsCommStyleFile(String configFile) {
        // Returns null when the file is missing or cannot be parsed, so callers must check the
        // result.
        File conFile = new File(configFile);
        String canoniPath = "";
        try {
            canoniPath = conFile.getCanonicalPath();
        } catch (IOException e) {
            logger.error("File canoni fail");
        }
        if (!conFile.exists()) {
            logger.error("File not fount, {}", canoniPath);
            return null;
        }
        CommStyleInfo commStyleInfo = null;
        DocumentBuilderFactory builderFactory = null;
        DocumentBuilder builder = null;
        Document doc = null;

        try {
            builderFactory = getDocumentBuilderFactory();
            builder = builderFactory.newDocumentBuilder();
            doc = builder.parse(canoniPath);
            Element rootEllement = doc.getDocumentElement();
            commStyleInfo = CommStyleInfo.unmarshal(rootEllement);
        } catch (ParserConfigurationException e) {
            // setFeature throws this when the parser implementation lacks one of the hardening
            // features, so such a parser yields null instead of an unhardened parse.
            logger.error("getAbsCommStyleFile() fail! Set feature fail!", e);
        } catch (SAXException | IOException e) {
            logger.error("getAbsCommStyleFile() fail! Parse file fail");
        } catch (Exception e) {
            // Any other exception, for example from unmarshal, is logged too; commStyleInfo is
            // assigned only after unmarshal completes, so the method returns null.
            logger.error("getAbsCommStyleFile() fail!", e);
        }
        return commStyleInfo;
    }

    private DocumentBuilderFactory getDocumentBuilderFactory()
            throws ParserConfigurationException {
        DocumentBuilderFactory builderFactory =
                DocumentBuilderFactory.newInstance();
        // Prevent DTD parse
        builderFactory
                .setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // Prevent all external DTD loading
        builderFactory
                .setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        // Prevent external entity resolution -XXE
        builderFactory
                .setFeature("http://xml.org/sax/features/external-general-entities", false);
        builderFactory
                .setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // Enable secure-processing to prevent against XXE
        builderFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING,
                true);
        // Keeps entity references as reference nodes instead of replacing them with their content.
        builderFactory.setExpandEntityReferences(false);
        // Do not include contents of external URLs
        builderFactory.setXIncludeAware(false);

        // Unlike the features above, these attributes are optional: an unrecognized one throws
        // IllegalArgumentException, which only logs a warning so parsing still proceeds.
        try {
            builderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        } catch (IllegalArgumentException e) {
            logger.warn("Set attribute fail! {}",
                    XMLConstants.ACCESS_EXTERNAL_DTD);
        }

        try {
            builderFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA,
                    "");
        } catch (IllegalArgumentException e) {
            logger.warn("Set attribute fail! {}",
                    XMLConstants.ACCESS_EXTERNAL_SCHEMA);
        }

        return builderFactory;
    }

}
