/*
 * Holds the settings of one OSGi runtime profile and keeps them in step with the files of its
 * profile directory. load reads configuration/config.ini, the service info and port list, the
 * template name and every dynamic .properties configuration. Setters then change the in-memory
 * state. store writes config.ini back, rewrites the Tomcat server.xml and CTPConfiguration.xml,
 * saves or deletes dynamic configurations, and, when the service name changed, updates setenv, the
 * start script and the wrapper configuration. Lookups fall back from the profile's own config.ini
 * properties to the template config.ini properties when a key is absent.
 */
package com.zallador.install.osgi.profiles.impl;

import com.zallador.install.osgi.profiles.IOSGiDefaults;
import com.zallador.install.osgi.profiles.IOSGiDynamicProperties;
import com.zallador.install.osgi.profiles.IOSGiProperties;
import com.zallador.install.osgi.profiles.IOSGiUtils;
import com.zallador.install.osgi.profiles.ITanukiWrapper;
import com.zallador.install.osgi.profiles.OSGiConfigIniProp;
import com.zallador.install.osgi.profiles.OSGiException;
import com.zallador.install.osgi.profiles.OSGiProfilesFactory;
import com.zallador.install.tools.IEnvironmentHelper;
import com.zallador.install.tools.ITools;
import com.zallador.install.tools.IVarsUpdater;
import com.zallador.install.tools.InstallerToolsFactory;
import com.zallador.install.tools.ToolException;
import com.wm.distman.helpers.IFileHelper;
import com.wm.distman.helpers.IServiceHelper;
import com.wm.distman.helpers.ServiceHelperException;
import com.wm.distman.install.DebugLog;
import com.wm.distman.install.DistManUtils;
import com.wm.distman.install.IInstallerAccess;
import com.wm.distman.install.ISAGEnvironment;
import com.wm.distman.install.ISAGEnvironmentManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Property keys are read through getProperty, so a key missing from the profile's config.ini can
 * still be answered from the template's config.ini. Port properties are held in three places that
 * setPort and removePort keep aligned: the ports map, the property itself, and the comma-separated
 * port list property.
 */
public class OSGiPropertiesImpl implements IOSGiDefaults, IOSGiProperties {
    /**
     * Prefix for every log line, so messages from this class can be told apart in the shared debug
     * log.
     */
    private static final String ID = OSGiPropertiesImpl.class.getSimpleName();

    /**
     * Element and attribute names looked up in server.xml and CTPConfiguration.xml; each lookup
     * uses getElementsByTagName, so a matching tag at any depth is found.
     */
    private static final String KEY_CONNECTOR           = "Connector";
    private static final String KEY_HTTP                = "HTTP";
    private static final String KEY_URL                 = "URL";
    private static final String KEY_HOST                = "Host";
    private static final String KEY_HOME                = "Home";
    private static final String KEY_NAME                = "Name";
    private static final String KEY_LOG                 = "Log";
    private static final String KEY_BASE                = "Base";
    private static final String KEY_TOMCAT              = "Tomcat";
    private static final String KEY_COMMAND             = "Command";
    private static final String KEY_WEBAPPS             = "WebappsFolder";
    private static final String KEY_TOMCAT_START_CMD    = "TomcatStartScript";
    private static final String KEY_TOMCAT_STOP_CMD     = "TomcatStopScript";
    private static final String KEY_PARAM               = "Param";

    private static final String ATTR_KEYSTOREFILE        = "keystoreFile";
    private static final String ATTR_APPBASE             = "appBase";
    private static final String ATTR_WORKDIR             = "workDir";
    private static final String ATTR_DESCR               = "description";
    private static final String ATTR_REDIRECT_PORT       = "redirectPort";
    private static final String ATTR_PORT                = "port";
    /**
     * The description values below are matched case-insensitively by checkDscrAttribute to tell
     * HTTP connectors from HTTPS connectors in server.xml.
     */
    private static final String ATTR_VAL_HTTP_DSCR       = "Default CTP HTTP Connector";
    private static final String ATTR_VAL_HTTP_DSCR1      = "Default CTP HTTP port";
    private static final String ATTR_VAL_HTTP_DSCR2      = "CTP HTTP port";
    private static final String ATTR_VAL_HTTPS_DSCR      = "Default CTP HTTPS Connector";
    private static final String ATTR_VAL_HTTPS_DSCR1     = "CTP HTTPS port";
    private static final String ATTR_VAL_HTTPS_DSCR2     = "Default CTP HTTPS port";

    /**
     * Suffix of the installer global variable under which a profile is saved;
     * getProfileGlobalVarId puts the product ID and a dot in front of it.
     */
    public static final String PLATFORM_PROFILE_INSTALLER_VAR = "OSGI.PLATFORM.PROFILE";

    /**
     * Accepts only the one file named exactly after the script plus ".sh". updateScriptFile uses
     * it to test whether the shell link exists in the bin directory.
     */
    private static class SagScriptFilter implements FilenameFilter {
        private String script;

        public SagScriptFilter(String scriptName) {
            script = scriptName;
        }

        /*
         * (non-Javadoc)
         * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
         */
        @Override
        public boolean accept(File dir, String name) {
            // An exact match: a name with a different case, or a longer name that only ends with
            // the script name, is rejected.
            return name.equals(script+".sh");
        }

    }

    /**
     * Accepts any name ending with the given text, with no dot added, so ".properties" must be
     * passed with its dot.
     */
    private static class ExtensionFilter implements FilenameFilter {
        private String extension;

        public ExtensionFilter(String ext) {
            extension = ext;
        }

        /*
         * (non-Javadoc)
         * @see java.io.FilenameFilter#accept(java.io.File, java.lang.String)
         */
        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(extension);
        }
    }

    /**
     * The four print helpers differ only in the level passed to DebugLog; each one puts the class
     * name in front of the message.
     */
    private void printError(String message) {
        DebugLog.debug(12, ID + "> " + message);
    }

    private void printWarning(String message) {
        DebugLog.debug(13, ID + "> " + message);
    }

    private void printInfo(String message) {
        DebugLog.debug(15, ID + "> " + message);
    }

    private void printDebug(String message) {
        DebugLog.debug(16, ID + "> " + message);
    }

    /**
     * For example, product "P1" gives "P1.OSGI.PLATFORM.PROFILE"; getGlobalVar and setGlobalVar
     * both use this key, so a saved profile can be read back under the same product ID.
     */
    protected static String getProfileGlobalVarId(String productId) {
        return new StringBuilder().append(productId).append(".").append(PLATFORM_PROFILE_INSTALLER_VAR).toString();
    }

    /**
     * Creates the tools object lazily and keeps it for later calls. load, store and the backup
     * methods call this before they use tools.
     */
    private void initTools() throws ToolException {
        if (tools == null)
            tools = InstallerToolsFactory.getTools(installerAccess);
    }

    private void initEnvironmentHelper() throws ToolException {
        if (envHelper == null) {
            envHelper = InstallerToolsFactory.getEnvironmentHelper(installerAccess);
        }
    }

    /**
     * Computed once and cached. If neither setProfileDir nor setInstanceName ran first, the
     * instance name is null and the File constructor throws NullPointerException. A later change
     * of the instance name does not move the cached directory.
     */
    private File getProfileDir() {
        if (profileDir == null)
            profileDir =  new File(osgiUtils.getProfilesDir(), getInstanceName());

        return profileDir;
    }

    /**
     * Each matching element must hold exactly two Param children: the first gets the command (such
     * as "start"), the second gets the current service name. Elements with any other number of
     * Param children are left untouched.
     */
    private void setStartStopCommand(Element keyElement, String tag, String command) {
        NodeList subKeyElements = keyElement.getElementsByTagName(tag);
        Node subKeyNode;
        Element subKeyElement;
        Node node;
        NodeList elements;
        for (int index=0 ; index<subKeyElements.getLength() ; ++index) {
            subKeyNode = subKeyElements.item(index);
            if (subKeyNode.getNodeType() == Node.ELEMENT_NODE ) {
                subKeyElement = (Element)subKeyNode;
                elements = subKeyElement.getElementsByTagName(KEY_PARAM);
                if (elements.getLength() == 2) {
                    node = elements.item(0);
                    node.setTextContent(command);
                    node = elements.item(1);
                    node.setTextContent(getServiceName());
                }
            }
        }

    }

    /**
     * Sets the text of every descendant element with the tag, at any depth. The text replaces all
     * child nodes of that element.
     */
    private void setTextContent(Element keyElement, String tag, String text) {
        NodeList elements = keyElement.getElementsByTagName(tag);
        Node node;
        for (int i = 0 ; i < elements.getLength() ; ++i) {
            node = elements.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                keyElement = (Element)node;
                keyElement.setTextContent(text);
            }
        }
    }

    /**
     * Rebuilds the list from the keys of the ports map, joined by commas. For example, keys a and
     * b give "a,b" or "b,a", since HashMap order is not fixed. When the map is empty the property
     * is deleted rather than stored as an empty value.
     */
    private void updatePortsList() {
        StringBuilder portPropsList = new StringBuilder();
        Iterator<String> portProps = ports.keySet().iterator();
        while (portProps.hasNext()) {
            portPropsList.append(portProps.next());
            if (portProps.hasNext())
                portPropsList.append(',');
        }
        if (ports.isEmpty()) {
            removeProperty(OSGiConfigIniProp.PORT_PROPERTIES_LIST.getKey());
        } else {
            setProperty(OSGiConfigIniProp.PORT_PROPERTIES_LIST.getKey(), portPropsList.toString());
        }
    }

    /**
     * Rebuilds the ports map from the list property, looking up each port's current value through
     * getPort. load calls this after sharedProperties was reset to null, so only the profile's own
     * config.ini counts here.
     */
    private void loadPorts() {
        String portProps = getProperty(OSGiConfigIniProp.PORT_PROPERTIES_LIST.getKey());
        printDebug("Value of ports property: " + portProps);
        if (!ports.isEmpty())
            ports.clear();
        String portProp;
        String port;
        if (portProps != null) {
            // A single entry with no comma is stored even if its value is null. In the comma
            // branch, entries whose value is missing are skipped.
            if (portProps.indexOf(',') < 0) {
                portProp = portProps;
                port = getPort(portProp);
                ports.put(portProp, port);
            } else {
                StringTokenizer tok = new StringTokenizer(portProps, ",");
                while (tok.hasMoreTokens()) {
                    portProp = tok.nextToken();
                    port = getPort(portProp);
                    if (port != null)
                        ports.put(portProp, port);
                }
            }
        }
    }

    /**
     * server.xml is written first, then CTPConfiguration.xml. Each file is skipped, with a log
     * line, when it does not exist.
     */
    private void updateTomcatPorts() throws OSGiException {
        printInfo("Update Tomcat's server.xml file.");
        updateTomcatConfFile();
        printInfo("Update Tomcat's CTPConfiguration.xml file.");
        updateTomcatInfoFile();
    }

    /**
     * Rewrites CTPConfiguration.xml under workspace/webapps/ROOT in place. It fills in the host
     * name, the start and stop commands, and the Tomcat URL, directories and HTTP port. Every
     * parse, transform or I/O failure is wrapped in an OSGiException.
     */
    private void updateTomcatInfoFile() throws OSGiException {
        final String encoding = "UTF-8";
        File ctpXML = new File(getProfileDir(), "workspace" + File.separator + 
                            "webapps" + File.separator + "ROOT" + File.separator + "CTPConfiguration.xml");
        if (!ctpXML.exists()) {
            printInfo("Tomcat info file " + ctpXML.getAbsolutePath() + " is missing.");
            return;
        }

        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            try(BufferedReader bir = Files.newBufferedReader(ctpXML.toPath(), Charset.forName(encoding))) {
                // Refusing DOCTYPE declarations stops the parser from reading external entities or
                // DTDs while it processes the file.
                docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", Boolean.TRUE);
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

                printDebug("Parsing CTPConfiguration.xml file...");
                Document doc = docBuilder.parse(new InputSource(bir));

                // Normalizing merges neighbouring text nodes, so the text replaced later is a
                // single node.
                doc.getDocumentElement().normalize();
                
                printDebug("Setting Tomcat ports in CTPConfiguration.xml file.");

                NodeList keyElements = doc.getElementsByTagName(KEY_HOST);
                Node keyNode;
                Element keyElement;
                String hostname;
                for (int i=0 ; i<keyElements.getLength() ; ++i) {
                    keyNode = keyElements.item(i);
                    if (keyNode.getNodeType() == Node.ELEMENT_NODE) {
                        keyElement = (Element)keyNode;
                        hostname = null;
                        // The host name from the installer wins. The utility's host name is used
                        // only when the installer gives none or gives only whitespace.
                        if (installerAccess != null) {
                            hostname = installerAccess.getHostName();
                            printDebug("From installerAccess - Hostname: " + hostname);
                        }
                        if (hostname == null || hostname.trim().isEmpty()) {
                            hostname = osgiUtils.getHostname();
                            printDebug("From IOSGiTools - Hostname: " + hostname);
                        }
                        setTextContent(keyElement, KEY_NAME, hostname);
                        // On Windows the commands are Param pairs: "start" or "stop" plus the
                        // service name. Elsewhere a single Command element holds the path of
                        // bin/<serviceName> in the profile.
                        if (DistManUtils.isAnyWindows()) {
                            setStartStopCommand(keyElement, KEY_TOMCAT_START_CMD, "start");
                            setStartStopCommand(keyElement, KEY_TOMCAT_STOP_CMD, "stop");
                        } else {
                            String command = new File(getProfileDir(), "bin" + File.separator + getServiceName()).getAbsolutePath();
                            setTextContent(keyElement, KEY_COMMAND, command);
                        }
                    }
                }
                // When the static HTTP port has been moved into a dynamic configuration (store
                // removes it from config.ini), the port of the first TOMCAT_HTTP dynamic
                // configuration is used instead.
                String tomcatHttpPort = getTomcatHttpPort();
                if (tomcatHttpPort == null || tomcatHttpPort.trim().isEmpty()) {
                    List<IOSGiDynamicProperties> configurationsFor = getListDynamicConfigurationsFor(IOSGiDynamicProperties.DynamicConfigurations.TOMCAT_HTTP.getKey());
                    if (configurationsFor != null && !configurationsFor.isEmpty()) {
                        tomcatHttpPort = String.valueOf(configurationsFor.get(0).getPort());
                    }
                }

                keyElements = doc.getElementsByTagName(KEY_TOMCAT);
                for (int i=0 ; i<keyElements.getLength() ; ++i) {
                    keyNode = keyElements.item(i);
                    if (keyNode.getNodeType() == Node.ELEMENT_NODE) {
                        keyElement = (Element)keyNode;
                        hostname = null;
                        if (installerAccess != null)
                            hostname = installerAccess.getHostName();
                        if (hostname == null || hostname.trim().isEmpty()) {
                            hostname = osgiUtils.getHostname();
                        }
                        String url = "http://"+hostname+":"+tomcatHttpPort;
                        setTextContent(keyElement, KEY_URL, url);
                        String home = getProfileDir().getAbsolutePath();
                        setTextContent(keyElement, KEY_HOME, home);
                        setTextContent(keyElement, KEY_BASE, new File(home, "workspace").getAbsolutePath());
                        setTextContent(keyElement, KEY_LOG, new File(home, "logs").getAbsolutePath());
                        setTextContent(keyElement, KEY_WEBAPPS, new File(home, "workspace"+File.separator+"webapps").getAbsolutePath());
                        setTextContent(keyElement, KEY_HTTP, tomcatHttpPort);
                    }
                }

                printInfo("Saving Tomcat info CTPConfiguration.xml file...");

                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                transformer.setOutputProperty(OutputKeys.ENCODING, encoding);

                DOMSource source = new DOMSource(doc);

                // The file is rewritten only after the whole document has been updated in memory,
                // so a failure during parsing leaves the file as it was.
                try(BufferedWriter bw = Files.newBufferedWriter(ctpXML.toPath(), Charset.forName(encoding))) {
                    StreamResult result = new StreamResult(bw);

                    transformer.transform(source, result);
                } catch (IOException ioe) {
                    throw new OSGiException(ioe);
                }
            }
        } catch (ParserConfigurationException e) {
            throw new OSGiException(e);
        } catch (SAXException e) {
            throw new OSGiException(e);
        } catch (IOException e) {
            throw new OSGiException(e);
        } catch (TransformerConfigurationException e) {
            throw new OSGiException(e);
        } catch (TransformerException e) {
            throw new OSGiException(e);
        }
    }

    /**
     * Answers whether a connector description is one of the three known HTTP descriptions (isHTTP
     * true) or one of the three HTTPS descriptions (isHTTP false). getAttribute returns an empty
     * string when the attribute is missing, so undescribed connectors never match and are left
     * alone.
     */
    private boolean checkDscrAttribute(String chemeAttr, boolean isHTTP) {
        if (isHTTP) {
            if (ATTR_VAL_HTTP_DSCR.equalsIgnoreCase(chemeAttr)) {
                return true;
            } else if (ATTR_VAL_HTTP_DSCR1.equalsIgnoreCase(chemeAttr)) {
                return true;
            } else if (ATTR_VAL_HTTP_DSCR2.equalsIgnoreCase(chemeAttr)) {
                return true;
            }
        } else {
            if (ATTR_VAL_HTTPS_DSCR.equalsIgnoreCase(chemeAttr)) {
                return true;
            } else if (ATTR_VAL_HTTPS_DSCR1.equalsIgnoreCase(chemeAttr)) {
                return true;
            } else if (ATTR_VAL_HTTPS_DSCR2.equalsIgnoreCase(chemeAttr)) {
                return true;
            }
        }
        
        return false;
    }

    /**
     * Updates server.xml under configuration/tomcat/conf. It sets the port, redirect port and
     * keystore of the described connectors, removes the connectors whose port is unset, and points
     * every Host's appBase and workDir into the profile's workspace.
     */
    private void updateTomcatConfFile() throws OSGiException {
        final String encoding = "UTF-8";
        final File parentDir = new File(getConfigDir(), "tomcat" + File.separatorChar + "conf");
        File tomcatXML = new File(parentDir, "server.xml");
        // A fresh profile may ship only server.xml.new. It is renamed into place first. If the
        // rename fails and server.xml is still missing, the method logs and returns without error.
        if (!tomcatXML.exists()) {
            printDebug("server.xml file does not exists.");
            File tomcatXMLNew = new File(parentDir, "server.xml.new");
            printDebug("Try to rename " + tomcatXMLNew);
            if (tomcatXMLNew.exists() && !tomcatXMLNew.renameTo(tomcatXML)) {
                printWarning("Could not rename file " + tomcatXMLNew.getAbsolutePath());
            }
            if (!tomcatXML.exists()) {
                printInfo("Tomcat configuration file " + tomcatXML.getAbsolutePath() + " is missing.");
                return;
            }
        }

        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            try(BufferedReader br = Files.newBufferedReader(tomcatXML.toPath(), Charset.forName(encoding))) {
                docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", Boolean.TRUE);
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

                printDebug("Parsing server.xml file...");
                Document doc = docBuilder.parse(new InputSource(br));

                doc.getDocumentElement().normalize();
                
                printDebug("Setting Tomcat ports in server.xml file.");

                NodeList keyElements = doc.getElementsByTagName(KEY_CONNECTOR);
                Node keyNode;
                Element keyElement;
                String achemeAttr;
                String port;
                for (int i=0 ; i<keyElements.getLength() ; ++i) {
                    keyNode = keyElements.item(i);
                    if (keyNode.getNodeType() == Node.ELEMENT_NODE) {
                        keyElement = (Element)keyNode;
                        achemeAttr = keyElement.getAttribute(ATTR_DESCR);
                        // The HTTP connector keeps its port from the current config.ini value. Its
                        // redirectPort follows the HTTPS port and is removed when no HTTPS port is
                        // set, so it never points at a port that is not served.
                        if (checkDscrAttribute(achemeAttr, true)) {
                            port = getTomcatHttpPort();
                            if (port == null || port.trim().isEmpty()) {
                                printDebug("Remove HTTP connector because HTTP port is not set.");
                                keyElement.getParentNode().removeChild(keyNode);
                                // the node list is live, so the next connector now sits at this index
                                i--;
                                continue;
                            }
                            printDebug("Setting Tomcat HTTP port: " + port);
                            keyElement.setAttribute(ATTR_PORT, port);
                            port = getTomcatHttpsPort();
                            if (port == null || port.trim().isEmpty()) {
                                printDebug("Remove redirect attribut because not set HTTPS port.");
                                keyElement.removeAttribute(ATTR_REDIRECT_PORT);
                            } else {
                                printDebug("Setting Tomcat reconnect HTTPS port: " + port);
                                keyElement.setAttribute(ATTR_REDIRECT_PORT, port);
                            }
                        } else if (checkDscrAttribute(achemeAttr, false)) {
                            port = getTomcatHttpsPort();
                            if (port == null || port.trim().isEmpty()) {
                                printDebug("Remove HTTPS connector because HTTPS port is not set.");
                                keyElement.getParentNode().removeChild(keyNode);
                                // The same live-list index adjustment as for the HTTP connector
                                // above.
                                i--;
                                continue;
                            }
                            printDebug("Setting Tomcat HTTPS port: " + port);
                            keyElement.setAttribute(ATTR_PORT, port);
                            // The keystore path is built absolute from the profile directory, so
                            // the profile location is written into server.xml, not a relative
                            // path.
                            File keystoreFile = new File(getProfileDir(), "configuration"+File.separator+"tomcat"+
                                    File.separator+"conf"+File.separator+"localhost_dont_use_in_production.jks");
                            printDebug("Setting attribute keystoreFile with value: " + keystoreFile.getAbsolutePath());
                            keyElement.setAttribute(ATTR_KEYSTOREFILE, keystoreFile.getAbsolutePath());
                        }
                    }
                }

                // Every Host element gets the same two absolute directories under workspace,
                // whatever value it held before.
                File appBaseDir = new File(getProfileDir(), "workspace"+File.separator+"webapps");
                File workDir = new File(getProfileDir(), "workspace"+File.separator+"work");
                keyElements = doc.getElementsByTagName(KEY_HOST);
                for (int i=0 ; i<keyElements.getLength() ; ++i) {
                    keyNode = keyElements.item(i);
                    if (keyNode.getNodeType() == Node.ELEMENT_NODE) {
                        keyElement = (Element)keyNode;
                        keyElement.setAttribute(ATTR_APPBASE, appBaseDir.getAbsolutePath());
                        keyElement.setAttribute(ATTR_WORKDIR, workDir.getAbsolutePath());
                    }
                }

                printInfo("Saving Tomcat configuration server.xml file...");

                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                transformer.setOutputProperty(OutputKeys.ENCODING, encoding);

                DOMSource source = new DOMSource(doc);

                try(BufferedWriter bw = Files.newBufferedWriter(tomcatXML.toPath(), Charset.forName(encoding))) {
                    StreamResult result = new StreamResult(bw);

                    transformer.transform(source, result);
                } catch (IOException ioe) {
                    throw new OSGiException(ioe);
                }
            }
        } catch (ParserConfigurationException e) {
            throw new OSGiException(e);
        } catch (SAXException e) {
            throw new OSGiException(e);
        } catch (IOException e) {
            throw new OSGiException(e);
        } catch (TransformerConfigurationException e) {
            throw new OSGiException(e);
        } catch (TransformerException e) {
            throw new OSGiException(e);
        }
    }

    /**
     * Removes every Connector whose description matches the chosen scheme, then writes server.xml
     * back. It is used when a dynamic configuration takes over that port. A missing file is
     * handled as in updateTomcatConfFile: server.xml.new is renamed in, or the method returns.
     */
    private void removeConnectorFromTomcatConfFile(boolean isHTTP) throws OSGiException {
        printDebug("removeConnectorFromTomcatConfFile: ENTER");
        final String encoding = "UTF-8";
        final File parentDir = new File(getConfigDir(), "tomcat" + File.separatorChar + "conf");
        File tomcatXML = new File(parentDir, "server.xml");
        if (!tomcatXML.exists()) {
            printDebug("server.xml file does not exists.");
            File tomcatXMLNew = new File(parentDir, "server.xml.new");
            printDebug("Try to rename " + tomcatXMLNew);
            if (tomcatXMLNew.exists() && !tomcatXMLNew.renameTo(tomcatXML)) {
                printWarning("Could not rename file " + tomcatXMLNew.getAbsolutePath());
            }
            if (!tomcatXML.exists()) {
                printInfo("Tomcat configuration file " + tomcatXML.getAbsolutePath() + " is missing.");
                printDebug("removeConnectorFromTomcatConfFile: EXIT");
                return;
            }
        }

        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            try(BufferedReader br = Files.newBufferedReader(tomcatXML.toPath(), Charset.forName(encoding))) {
                docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", Boolean.TRUE);
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

                printDebug("Parsing server.xml file...");
                Document doc = docBuilder.parse(new InputSource(br));

                doc.getDocumentElement().normalize();

                printDebug("remove connector from server.xml file.");

                NodeList keyElements = doc.getElementsByTagName(KEY_CONNECTOR);
                Node keyNode;
                Element keyElement;
                String achemeAttr;
                for (int i=0 ; i<keyElements.getLength() ; ++i) {
                    keyNode = keyElements.item(i);
                    if (keyNode.getNodeType() == Node.ELEMENT_NODE) {
                        keyElement = (Element)keyNode;
                        achemeAttr = keyElement.getAttribute(ATTR_DESCR);
                        if (checkDscrAttribute(achemeAttr, isHTTP)) {
                            printDebug("Remove HTTP/HTTPS connector because dynamic configuration will be used.");
                            keyElement.getParentNode().removeChild(keyNode);
                            // The removed node drops out of the live list, so stepping back one
                            // index keeps the next connector from being skipped.
                            i--;
                        }
                    }
                }

                printInfo("Saving Tomcat configuration server.xml file...");

                TransformerFactory transformerFactory = TransformerFactory.newInstance();
                Transformer transformer = transformerFactory.newTransformer();
                transformer.setOutputProperty(OutputKeys.ENCODING, encoding);

                DOMSource source = new DOMSource(doc);

                try(BufferedWriter bw = Files.newBufferedWriter(tomcatXML.toPath(), Charset.forName(encoding))) {
                    StreamResult result = new StreamResult(bw);

                    transformer.transform(source, result);
                } catch (IOException ioe) {
                    printDebug("removeConnectorFromTomcatConfFile: EXIT");
                    throw new OSGiException(ioe);
                }
            }
        } catch (ParserConfigurationException e) {
            printDebug("removeConnectorFromTomcatConfFile: EXIT");
            throw new OSGiException(e);
        } catch (SAXException e) {
            printDebug("removeConnectorFromTomcatConfFile: EXIT");
            throw new OSGiException(e);
        } catch (IOException e) {
            printDebug("removeConnectorFromTomcatConfFile: EXIT");
            throw new OSGiException(e);
        } catch (TransformerConfigurationException e) {
            printDebug("removeConnectorFromTomcatConfFile: EXIT");
            throw new OSGiException(e);
        } catch (TransformerException e) {
            printDebug("removeConnectorFromTomcatConfFile: EXIT");
            throw new OSGiException(e);
        }
        printDebug("removeConnectorFromTomcatConfFile: EXIT");
    }

    /**
     * In install mode it adds a dynamic configuration named after the given port and decides
     * whether it is active. Otherwise it marks every configuration under the key for removal,
     * which takes effect in storeDynamicConfigurations. A null key means the profile has no such
     * configuration to manage.
     */
    private void manageCatalinaDynamicConfiguration(Properties confProps, String keyID, boolean isHTTP) {
        printDebug("manageCatalinaDynamicConfiguration: ENTER");
        String httpPropertyID = OSGiConfigIniProp.TOMCAT_HTTP_PORT.getKey();
        printDebug("Will create HTTP dynamic configuration for Tomcat.");
        if (keyID != null) {
            if (isInstall) {
                if (confProps == null || confProps.isEmpty()) {
                    printWarning("No properties were given and no configuration was cerated for " + keyID);
                    return;
                }
                // The suffix is the port value, so port 8090 gives the file
                // <keyID>-8090.properties. With no port the suffix is "default".
                String portSuffix = confProps.getProperty("port");
                if (portSuffix == null || portSuffix.trim().isEmpty()) {
                    portSuffix = "default";
                }
                if (!addDynamicConfiguration(keyID, portSuffix, confProps)) {
                    printError("Could not add configuration for " + keyID);
                }
                IOSGiDynamicProperties dynamicConfiguration = getDynamicConfigurationFor(keyID, portSuffix);
                dynamicConfiguration.setEnabled(true);
                // A configuration with the default suffix stays disabled, and the static connector
                // and port are left as they are. A real port suffix enables it, drops the matching
                // connector from server.xml, and removes the static port property, so the port is
                // not served twice.
                if (dynamicConfiguration.isDefaultSuffix()) {
                    dynamicConfiguration.setEnabled(false);
                } else {
                    dynamicConfiguration.setEnabled(true);
                    try {
                        removeConnectorFromTomcatConfFile(isHTTP);
                    } catch (OSGiException e) {
                        printError("Could not remove connector from server.xml file");
                    }
                    removePort(isHTTP ? httpPropertyID : OSGiConfigIniProp.TOMCAT_HTTPS_PORT.getKey());
                }
            } else {
                List<IOSGiDynamicProperties> dynamicConfigurations = getListDynamicConfigurationsFor(keyID);
                if (dynamicConfigurations != null) {
                    removeDynamicConfigurations(keyID);
                }
            }
        } else {
            printDebug("Profile is created from minimal template and it could not has HTTP dynamic configuration");
        }
        printDebug("manageCatalinaDynamicConfiguration: EXIT");
    }

    /**
     * Clears the map, then loads each .properties file of the propsloader directory in the
     * configuration folder. A failure on one file is logged and the rest are still loaded. Only
     * after all files are tried is a single OSGiException thrown, and the entries already loaded
     * stay in the map.
     */
    private void loadDynamicProps() throws OSGiException {
        printDebug("loadDynamicProps: ENTER");
        if (dynamicProps == null)
            dynamicProps = new HashMap<String, List<IOSGiDynamicProperties>>();

        if (!dynamicProps.isEmpty())
            dynamicProps.clear();

        boolean hasErrors = false;

        File dynamicDir = new File(getConfigDir(), "com.zallador.platform.config.propsloader");
        if (dynamicDir.exists()) {
            printDebug("Dynamic configuration directories exists.");
            File[] propsFiles = dynamicDir.listFiles(new ExtensionFilter(".properties"));
            if (propsFiles != null) {
                for (File propFile : propsFiles) {
                    try {
                        loadDynamicConfiguration(propFile);
                    } catch (OSGiException e) {
                        printError("Could not load propertyes for " + propFile.getAbsolutePath());
                        hasErrors = true;
                    }
                }
            }
        }
        printDebug("loadDynamicProps: EXIT");
        if (hasErrors) {
            throw new OSGiException("Some configuration could not load.");
        }
    }

    /**
     * Files are grouped by the ID that calculateID derives from the file name, so several files
     * with different suffixes share one list. The list is handed to the new object as well as
     * being added to, which lets the entry reach its siblings.
     */
    private void loadDynamicConfiguration(File propFile) throws OSGiException {
        String fileName = propFile.getName();
        printInfo("Read dynamic configuration: " + fileName);
        String confID = OSGiDynamicPropertiesImpl.calculateID(fileName);
        printDebug("Configuration ID: " + confID);
        List<IOSGiDynamicProperties> dynamicPropsList = getListDynamicConfigurationsFor(confID);
        if (dynamicPropsList == null) {
            printDebug("Create dynamic configuration list.");
            dynamicPropsList = new ArrayList<IOSGiDynamicProperties>();
            dynamicProps.put(confID, dynamicPropsList);
        }
        printDebug("Create configuration object");
        IOSGiDynamicProperties dynamicProperties = new OSGiDynamicPropertiesImpl(installerAccess, dynamicPropsList, propFile);
        printDebug("Load configuration");
        ((OSGiDynamicPropertiesImpl)dynamicProperties).loadProperties();
        dynamicPropsList.add(dynamicProperties);
    }

    /**
     * On Windows it sets SERVICE_NAME in bin/setenv.bat. Elsewhere it sets WRAPPER_SCRIPT in
     * bin/setenv.sh to the canonical path of the renamed service script, falling back to the
     * absolute path when resolving the path fails.
     */
    private void updateSetenv() throws ToolException {
        IVarsUpdater updater = InstallerToolsFactory.getVarsUpdater(installerAccess);
        File binDir = new File(getProfileDir(), "bin");
        if (DistManUtils.isAnyWindows()) {
            updater.addFile(new File(binDir, "setenv.bat"));
            updater.setVar("SERVICE_NAME", getServiceName());
        } else {
            File sagFile = new File(binDir, getServiceName());
            String sagFilePath = null;
            try {
                sagFilePath = sagFile.getCanonicalPath();
            } catch (IOException e) {
                sagFilePath = sagFile.getAbsolutePath();
            }
            updater.addFile(new File(binDir, "setenv.sh"));
            updater.setVar("WRAPPER_SCRIPT", sagFilePath);
        }
        updater.replace();
    }

    /**
     * Moves the Unix start script from the old service name to the new one. The old name is read
     * from wrapper.conf, so this must run before updateWrapperConf writes the new name, as store
     * does.
     */
    private void updateScriptFile() throws OSGiException {
        File binDir = new File(getProfileDir(), "bin");
        Properties wrapperConf = tanukiWrapper.readWrapperConf(new File(getConfigDir(), "wrapper.conf"));
        String oldServiceName = wrapperConf.getProperty("wrapper.ntservice.name");
        String newServiceName = getServiceName();
        String newServiceDisplayName = getServiceDisplayName();
        File newScriptFile = new File(binDir, newServiceName);
        File newScriptLink = new File(binDir, newServiceName+".sh");
        File oldScriptFile = new File(binDir, oldServiceName);
        File oldScriptLink = new File(binDir, oldServiceName+".sh");
        // APP_NAME and APP_LONG_NAME are rewritten in the old file before the rename, so the
        // script under its new name already carries the new values. If a script with the new name
        // already exists, nothing is renamed.
        if (!newScriptFile.exists()) {
            try {
                IVarsUpdater updater = InstallerToolsFactory.getVarsUpdater(installerAccess);
                updater.addFile(oldScriptFile);
                updater.setVar("APP_NAME", "\""+newServiceName+"\"");
                updater.setVar("APP_LONG_NAME", "\""+newServiceDisplayName+"\"");
                updater.replace();
            } catch (ToolException e) {
                throw new OSGiException("Could not replace service info.", e);
            }
            if (!oldScriptFile.renameTo(newScriptFile))
                throw new OSGiException("Could not rename script to " + newScriptFile.getAbsolutePath());
        }

        SagScriptFilter oldScriptFilter = new SagScriptFilter(oldServiceName);
        File[] files = oldScriptLink.getParentFile().listFiles(oldScriptFilter);
        // Without an old <name>.sh link there is nothing to move, so no new link is created
        // either.
        if (files == null || files.length <= 0)
            return;

        // A file that cannot be deleted now is scheduled for deletion when the JVM exits.
        if (!oldScriptLink.delete())
            oldScriptLink.deleteOnExit();

        IFileHelper fileHelper;
        SagScriptFilter newScriptFilter = new SagScriptFilter(newServiceName);
        files = newScriptLink.getParentFile().listFiles(newScriptFilter);
        // The new link is made as a symlink first. Where that fails, for example on a file system
        // without symlinks, a plain copy of the script is used.
        if (files == null || files.length <= 0) {
            fileHelper = installerAccess.createFileHelper(newScriptFile);
            if (!fileHelper.symLink(newScriptLink)) {
                printWarning("Failed to create symlink. Trying with file copy...");
                try {
                    tools.copy(newScriptFile, newScriptLink);
                } catch (IOException e) {
                    throw new OSGiException("Failed to make copy of the script: " + newScriptFile.getAbsolutePath() + "\nReason: "+e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Each dynamic configuration saves itself, whether that means writing its file or removing it.
     * IDs with an entry marked for removal are gathered first and taken out of the map after the
     * loop, since removing from the keySet while iterating it would throw
     * ConcurrentModificationException. An ID is dropped as a whole as soon as any one of its
     * entries is marked.
     */
    private void storeDynamicConfigurations() throws OSGiException {
        Set<String> configIDs = dynamicProps.keySet();
        List<IOSGiDynamicProperties> configPropsList;
        List<String> toRemove =  new ArrayList<String>();
        for(String configID : configIDs) {
            configPropsList = getListDynamicConfigurationsFor(configID);
            for(IOSGiDynamicProperties configProps : configPropsList) {
                configProps.storeProperties();
                if (((OSGiDynamicPropertiesImpl)configProps).isForRemove())
                    toRemove.add(configID);
            }
        }
        for (String id: toRemove)
            dynamicProps.remove(id);
    }

    /**
     * Used when the profile's own config.ini has no template name. It follows the shared-area
     * property to the template's config.ini and loads it into sharedProperties, which getProperty
     * then uses as a fallback.
     */
    private void getTemplateName(File configIni) throws OSGiException{
        printDebug("getTemplateName: ENTER");
        String sharedArea = configIniProps.getProperty(OSGiConfigIniProp.OSGI_SHARED_AREA.getKey());

        if (sharedArea != null && !sharedArea.trim().isEmpty()) {
            try {
                // The shared area is normally a directory URL ending in a separator, for example
                // file:/x/templates/t/configuration/, so appending config.ini names the file and
                // getFile gives its path. A value that is not a URL is used as a plain path, and
                // config.ini is then not appended.
                URL sharedConfigUrl = new URL(sharedArea+"config.ini");
                sharedArea = sharedConfigUrl.getFile();
            } catch (MalformedURLException e) {
                printWarning("Shared are probably is not URL. Shared area value: " + sharedArea);
                //ignore
            }

            File sharedConfig = new File(sharedArea);

            // A migrating profile skips the template lookup entirely, so templateName may stay
            // empty with no exception.
            boolean isProfileMigrating = Boolean.parseBoolean(configIniProps.getProperty("migrate-profile"));
            printDebug("isProfileMigrating: "+isProfileMigrating);
            if (!isProfileMigrating) {
                try {
                    printDebug("Loading properties from template config.ini file from: " + sharedConfig);
                    sharedProperties = tools.loadProperties(sharedConfig);
                    templateName = sharedProperties.getProperty(OSGiConfigIniProp.ECLIPSE_P2_PROFILE.getKey());
                    printDebug("templateName: " + templateName);
                } catch (IOException e) {
                    printDebug("getTemplateName: EXIT");
                    throw new OSGiException("Exception during loading properties: " + e.getMessage(), e);
                }

                if (templateName == null || templateName.trim().isEmpty()) {
                    printDebug("getTemplateName: EXIT");
                    throw new OSGiException("Profile property '" + OSGiConfigIniProp.ECLIPSE_P2_PROFILE +
                            "' is not available (in profile's config.ini: "+configIni.getAbsolutePath()+")");
                }
            }
        }
        printDebug("getTemplateName: EXIT");
    }

    /**
     * Moves the propsloader directory aside to a .bak sibling. Any older backup is deleted first.
     * When that delete or the rename fails, the directory is copied instead, and the original then
     * stays in place.
     */
    protected void backupDynamicConfigurations() throws OSGiException {
        printInfo("backupDynamicConfigurations: ENTER");
        try {
            initTools();
        } catch (ToolException e) {
            throw new OSGiException(e);
        }
        File confgiDir = getConfigDir();
        File dynamicDir = new File(confgiDir, "com.zallador.platform.config.propsloader");
        File dynamicBackDir = new File(confgiDir, "com.zallador.platform.config.propsloader.bak");
        boolean couldNotRename = false;
        if (dynamicBackDir.exists()) {
            if (!tools.delete(dynamicBackDir)) {
                couldNotRename = true;
            }
        }
        if (dynamicDir.exists()) {
            if (!couldNotRename) {
                if (!dynamicDir.renameTo(dynamicBackDir)) {
                    couldNotRename = true;
                }
            }
            if (couldNotRename) {
                try {
                    tools.copy(dynamicDir, dynamicBackDir);
                } catch (IOException e) {
                    printInfo("backupDynamicConfigurations: EXIT");
                    throw new OSGiException("Could not backup dynamic configuration.", e);
                }
            }
        }
        printInfo("backupDynamicConfigurations: EXIT");
    }

    /**
     * Merges files found in the propsloader directory into the configurations already held in
     * memory. With isFromTemplate only *.new files are considered, and each one is deleted after
     * it is merged into existing entries. Otherwise every file is considered, and it is deleted
     * only when it has the default suffix while an existing entry with that ID does not.
     */
    protected void mergeDynamicConfigurations(boolean isFromTemplate) throws OSGiException {
        printInfo("mergeDynamicConfigurations: ENTER");
        File dynamicDir = new File(getConfigDir(), "com.zallador.platform.config.propsloader");
        if (dynamicDir.exists()) {
            File[] propsFiles = isFromTemplate ?
                            dynamicDir.listFiles(new ExtensionFilter(".new")) :
                                dynamicDir.listFiles();
            if (propsFiles != null) {
                OSGiDynamicPropertiesImpl newProperties;
                List<IOSGiDynamicProperties> oldDynamicPropsList;
                for (File propFile : propsFiles) {
                    boolean isForDelete = isFromTemplate;
                    String confID = OSGiDynamicPropertiesImpl.calculateID(propFile.getName());
                    printDebug("Get old dynamic configuretion with id  " + confID);
                    oldDynamicPropsList = getListDynamicConfigurationsFor(confID);
                    if (oldDynamicPropsList != null) {
                        printDebug("Found old dynamic configuration.");
                        // If the new file fails to load, the error is logged and the merge still
                        // goes ahead with whatever the object holds.
                        newProperties = new OSGiDynamicPropertiesImpl(installerAccess, propFile);
                        try {
                            newProperties.loadProperties();
                        } catch (OSGiException e) {
                            printError("Could not load new dynamic configuration.");
                        }
                        for(IOSGiDynamicProperties oldProperties : oldDynamicPropsList) {
                            ((OSGiDynamicPropertiesImpl)oldProperties).mergeProperties(newProperties);
                            if (!isFromTemplate && newProperties.isDefaultSuffix() && !oldProperties.isDefaultSuffix())
                                isForDelete = true;
                        }
                        if(isForDelete) {
                            if (!propFile.delete())
                                propFile.deleteOnExit();
                        }
                    } else {
                        printInfo("Not found old configuration for " + confID);
                        loadDynamicConfiguration(propFile);
                    }
                }
            }
        }
        printInfo("mergeDynamicConfigurations: EXIT");
    }

    /**
     * Best effort: a failure to get the tools or to delete the backup is only logged, never
     * thrown.
     */
    protected void deleteBackupDynamicConfigurations() {
        printDebug("deleteBackupDynamicConfigurations: ENTER");
        try {
            initTools();
        } catch (ToolException e) {
            printError("Could not initialize ITool object.");
            printInfo("deleteBackupDynamicConfigurations: EXIT");
            return;
        }
        File dynamicBackDir = new File(getConfigDir(), "com.zallador.platform.config.propsloader.bak");
        if (dynamicBackDir.exists()) {
            if (!tools.delete(dynamicBackDir))
                printError("Could not delete backed up dynamic configuration directory.");
        }
        printDebug("deleteBackupDynamicConfigurations: EXIT");
    }

    /**
     * Keeps the console port separately from the property maps; setConsolePort calls this as well
     * as storing the shutdown port property.
     */
    protected void setOSGiPort(String port) {
        osgiPort = port;
    }

    protected String getOSGiPort() {
        return osgiPort;
    }

    /**
     * Replaces the cached profile directory. getConfigDir and every path built here use this value
     * from then on, not the instance name.
     */
    public void setProfileDir(File profileDir) {
        this.profileDir = profileDir;
    }

    /**
     * The sequence matters: config.ini must be loaded before loadPorts and the template lookup,
     * and the template step may fill sharedProperties before the dynamic configurations are read.
     * config.ini is read from the argument, but dynamic configurations are read through
     * getConfigDir, so the argument and getProfileDir must name the same profile.
     */
    public void load(File profileDir) throws OSGiException {
        printDebug("load: ENTER");
        if (profileDir == null) {
            throw new IllegalArgumentException("Profile base directory must not be null");
        }
        try {
            initTools();
        } catch (ToolException e) {
            printDebug("load: EXIT");
            throw new OSGiException(e);
        }

        // Clears the template properties from any earlier load, so lookups do not fall back to
        // another profile's template.
        sharedProperties = null;

        File configDir = new File(profileDir, "configuration");
        File configIni = new File(configDir, "config.ini");
        if (!configIni.exists() || !configIni.canRead()) {
            printDebug("load: EXIT");
            throw new OSGiException("Could not read profile config.ini: " + configIni.getAbsolutePath(), profileDir.getAbsolutePath());
        }

        try {
            printDebug("Loading properties from profile config.ini file.");
            configIniProps = tools.loadProperties(configIni);

            printDebug("Loading service info from profile's wrapper.conf file.");
            // The wrapper object receives this instance and fills the service fields through its
            // setters.
            tanukiWrapper.loadServiceInfo(this);
        } catch (IOException e) {
            printDebug("load: EXIT");
            throw new OSGiException("Exception during loading properties: "+e.getMessage(), e);
        } catch (ToolException e) {
            printDebug("load: EXIT");
            throw new OSGiException("Exception during loading service info: "+e.getMessage(), e);
        }

        loadPorts();
        templateName = configIniProps.getProperty(OSGiConfigIniProp.ECLIPSE_P2_PROFILE.getKey());
        printDebug("Template name: " + templateName);
        if (templateName == null || templateName.trim().isEmpty())
            getTemplateName(configIni);

        loadDynamicProps();

        printDebug("load: EXIT");
    }

    /**
     * Writes the profile back in a fixed sequence: fold the static Tomcat ports into their dynamic
     * configurations, save config.ini, rewrite the Tomcat XML files, save the dynamic
     * configurations, then update the scripts and wrapper.conf when the service name changed.
     */
    public void store(File profileDir) throws OSGiException {
        if (profileDir == null) {
            throw new IllegalArgumentException("Profile base directory must not be null.");
        }

        try {
            initTools();
        } catch (ToolException e) {
            throw new OSGiException(e);
        }

        File configIni = new File(profileDir, "configuration"+File.separator+"config.ini");

        String port;

        String httpsKey = OSGiConfigIniProp.TOMCAT_HTTPS_PORT.getKey();

        // When a TOMCAT_HTTP dynamic configuration exists, the static HTTP port becomes its port
        // (with the HTTPS port as redirect) and is removed from config.ini. updateTomcatConfFile
        // then finds no HTTP port and drops the static connector. Integer.parseInt throws
        // NumberFormatException for a non-numeric port.
        port = getPort(OSGiConfigIniProp.TOMCAT_HTTP_PORT.getKey());
        if (port != null && port.length() > 0) {
            List<IOSGiDynamicProperties> configurationsFor = getListDynamicConfigurationsFor(IOSGiDynamicProperties.DynamicConfigurations.TOMCAT_HTTP.getKey());
            if (configurationsFor != null && !configurationsFor.isEmpty()) {
                String httpsPort = getPort(httpsKey);
                IOSGiDynamicProperties dynamicProperties = configurationsFor.get(0);
                dynamicProperties.setPort(Integer.parseInt(port));
                if (httpsPort != null) {
                    dynamicProperties.setRedirectPort(Integer.parseInt(httpsPort));
                }
                removePort(OSGiConfigIniProp.TOMCAT_HTTP_PORT.getKey());
            }
        }

        port = getPort(httpsKey);
        if (port != null && port.length() > 0) {
            List<IOSGiDynamicProperties> configurationsFor = getListDynamicConfigurationsFor(IOSGiDynamicProperties.DynamicConfigurations.TOMCAT_HTTPS.getKey());
            if (configurationsFor != null && !configurationsFor.isEmpty()) {
                IOSGiDynamicProperties dynamicProperties = configurationsFor.get(0);
                dynamicProperties.setPort(Integer.parseInt(port));
                removePort(httpsKey);
            }
        }

        // The port removals above happen before this write, so ports moved into dynamic
        // configurations do not reach the saved config.ini.
        Properties configIniProps = getConfigIniProperties();
        try {
            tools.storeProperties(configIniProps, configIni);
        } catch (IOException e) {
            throw new OSGiException("Exception during saving properties: " + e.getMessage(), e);
        }

        printDebug("Profile's template: " + templateName);
        updateTomcatPorts();

        storeDynamicConfigurations();

        // A failure to update setenv is only logged, but a script rename failure aborts with
        // OSGiException before wrapper.conf is updated. wrapper.conf is written last because
        // updateScriptFile reads the old service name from it.
        if (tanukiWrapper.isServiceNameChanged(this)) {
            try {
                updateSetenv();
            } catch(ToolException e) {
                printError("Could not update setenv script file with new service name.\nReason: " + e.getMessage());   //$NON-NLS-1$
            }
            if (!DistManUtils.isAnyWindows())
                updateScriptFile();

            tanukiWrapper.updateWrapperConf(this);
        }
    }

    /**
     * Prefers the newest launcher jar found in the platform's plugins directory. When none is
     * found it falls back to the framework property resolved against the platform directory, with
     * any "file:" prefix removed; for example "file:plugins/f.jar" becomes
     * platformDir/plugins/f.jar. The chosen file must exist.
     */
    public File getStartupJar() throws OSGiException {
        String osgiFrameworkJar = getFrameworkJar();
        if (osgiFrameworkJar == null || osgiFrameworkJar.trim().isEmpty()) {
            throw new OSGiException("Could not find '" + OSGiConfigIniProp.OSGI_FRAMEWORK.getKey() +
                                    "' property in profile config.ini file.");
        }
        if (osgiFrameworkJar.startsWith("file:"))
            osgiFrameworkJar = osgiFrameworkJar.substring("file:".length());
        printDebug("osgiFrameworkJar: " + osgiFrameworkJar);

        OSGiUtilsImpl osgiUtils = new OSGiUtilsImpl(installerAccess);
        File osgiPlatformDir = osgiUtils.getPlatformDir();

        File equinoxLauncherJar = osgiUtils.findLatestEquinoxLauncherJar(new File(osgiPlatformDir, "plugins"));
        File startupJar = (equinoxLauncherJar != null) ? equinoxLauncherJar : new File(osgiPlatformDir, osgiFrameworkJar);

        if (!startupJar.exists())
            throw new OSGiException("Startup jar does not exist: "+startupJar.getAbsolutePath());

        return startupJar;
    }

    /**
     * Always derived from getProfileDir, so it follows setProfileDir or the instance name.
     */
    public File getConfigDir() {
        return new File(getProfileDir(), "configuration");
    }

    public void setServiceName(String name) {
        serviceName = name;
    }

    public void setServiceDisplayName(String name) {
        serviceDisplayName = name;
    }

    public Properties getConfigIniProperties() {
        return configIniProps;
    }

    /**
     * Replaces the property set itself, so later changes made through setProperty also reach the
     * caller's Properties object.
     */
    public void setConfigIniProperties(Properties profileConfigIniProps) {
        if (profileConfigIniProps == null) {
            throw new IllegalArgumentException("Profile config ini properties to set must not be null");
        }
        configIniProps = profileConfigIniProps;
    }

    public void setInstanceName(String instanceName) {
        if (instanceName == null) {
            throw new IllegalArgumentException("Instance name must not be null");
        }
        this.instanceName = instanceName;
    }

    public String getInstanceName() {
        return instanceName;
    }

    /**
     * Besides the name, it points the shared-area property at the template's configuration
     * directory as a URL. getTemplateName(File) later appends config.ini directly to that value,
     * relying on the trailing slash that File.toURL adds for an existing directory. If the URL
     * cannot be built, the absolute path is stored instead.
     */
    public void setTemplateName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("Profile template name must not be null");
        }
        templateName = name;
        OSGiUtilsImpl osgiUtils = new OSGiUtilsImpl(installerAccess);
        File templateProfileDir = new File(osgiUtils.getTemplatesDir(), name);
        File templateConfigDir = new File(templateProfileDir, "configuration");
        try {
            setProperty(OSGiConfigIniProp.OSGI_SHARED_AREA.getKey(), templateConfigDir.toURL().toString());
        } catch (MalformedURLException e) {
            printWarning("Cannot convert sahred are to URL: " + e.getMessage());
            printWarning("Using absolute path instead: " + templateConfigDir.getAbsolutePath());
            setProperty(OSGiConfigIniProp.OSGI_SHARED_AREA.getKey(), templateConfigDir.getAbsolutePath());
        }
    }

    /**
     * A null utility or wrapper argument is replaced with a default built from the installer
     * access. A wrapper passed in must be a TanukiWrapperImpl, or the cast throws
     * ClassCastException. Install or uninstall mode is fixed here and steers all the
     * manage*DynamicConfiguration methods.
     */
    OSGiPropertiesImpl(IInstallerAccess installerAccess, IOSGiUtils osgiUtils, ITanukiWrapper tanukiWrapper) {
        this.installerAccess = installerAccess;
        ports = new HashMap<String, String>();
        configIniProps = new Properties();
        dynamicProps = new HashMap<String, List<IOSGiDynamicProperties>>();

        if (osgiUtils == null) {
            this.osgiUtils = new OSGiUtilsImpl(installerAccess);
        } else {
            this.osgiUtils = osgiUtils;
        }

        if (tanukiWrapper == null) {
            this.tanukiWrapper = new TanukiWrapperImpl(installerAccess);
        } else {
            this.tanukiWrapper = (TanukiWrapperImpl) tanukiWrapper;
        }

        if (installerAccess != null)
            isInstall = installerAccess.isInstaller();
        else
            isInstall = OSGiProfilesFactory.isInstall();
    }

    public OSGiPropertiesImpl(IInstallerAccess installerAccess) {
        this(installerAccess, null, null);
    }

    /**
     * Falls back to the template-name property, the template's config.ini included, and caches a
     * non-empty result.
     */
    @Override
    public String getTemplateName() {
        if (templateName == null || templateName.trim().isEmpty())
            templateName = getProperty(OSGiConfigIniProp.ECLIPSE_P2_PROFILE.getKey());

        return templateName;
    }

    /**
     * Returns a new list, so the caller may change it without touching the map.
     */
    public List<String> getListDynamicConfigurationNames() {
        return new ArrayList<String>(dynamicProps.keySet());
    }

    /**
     * Returns the map's own list, or null when the ID is unknown; callers check for null before
     * iterating.
     */
    public List<IOSGiDynamicProperties> getListDynamicConfigurationsFor(String configurationID) {
        return dynamicProps.get(configurationID);
    }

    /**
     * A null or empty suffix returns the first configuration of the ID. Otherwise the suffix must
     * match exactly. With no match, or an unknown ID, the result is null.
     */
    public IOSGiDynamicProperties getDynamicConfigurationFor(String configurationID, String suffix) {
        List<IOSGiDynamicProperties> configs = getListDynamicConfigurationsFor(configurationID);
        if (configs != null) {
            for (IOSGiDynamicProperties dynamicProperties : configs) {
                if (suffix == null || suffix.length() == 0) {
                    return dynamicProperties;
                }
                if (suffix.equals(dynamicProperties.getSuffix())) {
                    return dynamicProperties;
                }
            }
        }
        return null;
    }

    /**
     * Refuses duplicates: an empty suffix is refused when the ID already has any configuration,
     * and a suffix already in use is refused as well. The new entry lives only in memory until
     * store writes it.
     */
    public boolean addDynamicConfiguration(String configurationID, String configSuffix, Properties properties) {
        List<IOSGiDynamicProperties> configurations = getListDynamicConfigurationsFor(configurationID);
        if (configurations != null) {
            for (IOSGiDynamicProperties dynamicProperties : configurations) {
                if (configSuffix == null || configSuffix.length() <= 0) {
                    printWarning("Already has dynamic configuration for " + configurationID);
                    return false;
                }
                if (configSuffix.equals(dynamicProperties.getSuffix())) {
                    printWarning("Already has dynamic configuration for " + configurationID + '-' + configSuffix);
                    return false;
                }
            }
        }

        // The file name is the ID plus an optional "-suffix" and ".properties"; for example ID X
        // with suffix 8080 gives X-8080.properties, and no suffix gives X.properties.
        StringBuilder stringBuilder = new StringBuilder(configurationID);
        if (configSuffix != null && configSuffix.length() > 0) {
            stringBuilder.append('-').append(configSuffix);
        }
        stringBuilder.append(".properties");
        String fileName = stringBuilder.toString();
        File dynamicDir = new File(getConfigDir(), "com.zallador.platform.config.propsloader");
        File propFile = new File(dynamicDir, fileName);

        if (configurations == null)
            configurations = new ArrayList<IOSGiDynamicProperties>();

        OSGiDynamicPropertiesImpl dynamicProperties = new OSGiDynamicPropertiesImpl(installerAccess, configurations, propFile);
        dynamicProperties.setProperties(properties);
        // A configuration with the default suffix starts disabled; any other suffix starts
        // enabled.
        dynamicProperties.setEnabled(!dynamicProperties.isDefaultSuffix());
        configurations.add(dynamicProperties);
        dynamicProps.put(configurationID, configurations);
        return true;
    }

    /**
     * Marks a single configuration for removal and leaves it in the list: the first one for an
     * empty suffix, otherwise the first with a matching suffix. The entry disappears from the map
     * only during storeDynamicConfigurations.
     */
    public void removeDynamicConfiguration(String configurationID, String configSuffix) {
        List<IOSGiDynamicProperties> configurations = getListDynamicConfigurationsFor(configurationID);
        if (configurations != null) {
            for(IOSGiDynamicProperties dynamicProperties : configurations) {
                if (configSuffix == null || configSuffix.length() == 0) {
                    printDebug("Set dynamic configuration for remove : " + configurationID);
                    ((OSGiDynamicPropertiesImpl)dynamicProperties).setForRemove();
                    return;
                }
                if (configSuffix.equals(dynamicProperties.getSuffix())) {
                    printDebug("Set dynamic configuration for remove : " + configurationID + " with suffix: " + dynamicProperties.getSuffix());
                    ((OSGiDynamicPropertiesImpl)dynamicProperties).setForRemove();
                    return;
                }
            }
        }
    }

    @Override
    public void removeDynamicConfigurations(String configurationID) {
        printDebug("removeDynamicConfigurations: ENTER");
        List<IOSGiDynamicProperties> configurations = getListDynamicConfigurationsFor(configurationID);
        printDebug("configuration ID: " + configurationID + " configurations: " + configurations);
        if (configurations != null) {
            for(IOSGiDynamicProperties dynamicProperties : configurations) {
                printDebug("Set dynamic configuration for remove : " + configurationID + " with suffix: " + dynamicProperties.getSuffix());
                ((OSGiDynamicPropertiesImpl)dynamicProperties).setForRemove();
            }
        }
        printDebug("removeDynamicConfigurations: EXIT");
    }

    @Override
    public void setInstallService(boolean installService) {
        isInstallService = installService;
    }

    public boolean isInstallService() {
        return isInstallService;
    }

    /**
     * Windows gives "net <service> start". Other systems give the absolute path of bin/<service>
     * in the profile followed by " start".
     */
    public String getStartCommand() {
        String name = getServiceName();
        if (DistManUtils.isAnyWindows())
            return "net "+name+" start"; //$NON-NLS-1$ //$NON-NLS-2$
        else {
            File script = new File(getProfileDir(), "bin" + File.separator + name);
            return script.getAbsolutePath() + " start"; //$NON-NLS-1$
        }
    }

    /**
     * Built in the same way as the start command, with "stop".
     */
    public String getStopCommand() {
        String name = getServiceName();
        if (DistManUtils.isAnyWindows())
            return "net "+name+" stop"; //$NON-NLS-1$ //$NON-NLS-2$
        else {
            File script = new File(getProfileDir(), "bin" + File.separator + name);
            return script.getAbsolutePath() + " stop"; //$NON-NLS-1$
        }
    }

    /**
     * Sets the same field as setServiceName. The separate method exists for the interface, and
     * calculateServiceID goes through it.
     */
    @Override
    public void setDefaultServiceName(String name) {
        serviceName = name;
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public void setDefaultServiceDisplayName(String name) {
        serviceDisplayName = name;
    }

    public String getServiceDisplayName() {
        return serviceDisplayName;
    }

    @Override
    public void setServiceDescription(String descrition) {
        serviceDescription = descrition;
    }

    public String getServiceDescription() {
        return serviceDescription;
    }

    @Override
    public void setProductDisplayName(String name) {
        productDisplayName = name;
    }

    public String getProductDisplayName() {
        return productDisplayName;
    }

    /**
     * Stores the absolute path. getStartupJar also accepts a relative value with a "file:" prefix,
     * as a template may hold.
     */
    public void setFrameworkJar(File frameworkJar) {
        setProperty(OSGiConfigIniProp.OSGI_FRAMEWORK.getKey(), frameworkJar.getAbsolutePath());
    }

    public String getFrameworkJar() {
        return getProperty(OSGiConfigIniProp.OSGI_FRAMEWORK.getKey());
    }

    public void setTomcatHttpPort(String port) {
        setPort(OSGiConfigIniProp.TOMCAT_HTTP_PORT.getKey(), port);
    }

    public String getTomcatHttpPort() {
        return getPort(OSGiConfigIniProp.TOMCAT_HTTP_PORT.getKey());
    }

    public void setTomcatHttpsPort(String port) {
        setPort(OSGiConfigIniProp.TOMCAT_HTTPS_PORT.getKey(), port);
    }

    public String getTomcatHttpsPort() {
        return getPort(OSGiConfigIniProp.TOMCAT_HTTPS_PORT.getKey());
    }

    public void setJmxPort(String port) {
        setPort(OSGiConfigIniProp.JMX_PORT.getKey(), port);
    }

    public String getJmxPort() {
        return getPort(OSGiConfigIniProp.JMX_PORT.getKey());
    }

    /**
     * The console port is kept twice: in osgiPort and as the shutdown-port property, which also
     * adds it to the port list.
     */
    @Override
    public void setConsolePort(String consolePort) {
        setOSGiPort(consolePort);
        setPort(OSGiConfigIniProp.SHUTDOWN_PORT.getKey(), consolePort);
    }

    public String getConsolePort() {
        return getPort(OSGiConfigIniProp.SHUTDOWN_PORT.getKey());
    }

    /**
     * Updates the map, the property and the port list together, so loadPorts after a store finds
     * the same ports again.
     */
    public void setPort(String portProperty, String port) {
        ports.put(portProperty, port);
        setProperty(portProperty, port);
        updatePortsList();
    }

    /**
     * Reads through getProperty, so a port missing from the profile's config.ini may come from the
     * template's config.ini.
     */
    public String getPort(String portProperty) {
        return getProperty(portProperty);
    }

    /**
     * Returns the removed value from the profile's config.ini. A value held only in the template
     * properties stays visible through getPort.
     */
    @Override
    public String removePort(String portProperty) {
        ports.remove(portProperty);
        updatePortsList();
        return removeProperty(portProperty);
    }

    public void setProperty(String property, String value) {
        configIniProps.setProperty(property, value);
    }

    /**
     * The profile's own value wins. Otherwise the template's value is used when template
     * properties are loaded, and null when they are not.
     */
    public String getProperty(String property) {
        String value = configIniProps.getProperty(property);
        return (value != null) ? value : (sharedProperties != null) ? sharedProperties.getProperty(property) : null;
    }

    /**
     * Only the profile's properties change; sharedProperties is never written.
     */
    @Override
    public String removeProperty(String property) {
        return (String) configIniProps.remove(property);
    }

    /**
     * Parses the list property into a set, so repeated names appear once and the array order is
     * not fixed. An absent list gives an empty array.
     */
    public String[] getPortProperties() {
        String portProps = getProperty(OSGiConfigIniProp.PORT_PROPERTIES_LIST.getKey());
        Set<String> portPropsSet = new HashSet<String>();
        if (portProps != null) {
            StringTokenizer tok = new StringTokenizer(portProps, ",");
            while(tok.hasMoreTokens())
                portPropsSet.add(tok.nextToken());
        }
        return portPropsSet.toArray(new String[portPropsSet.size()]);
    }

    /**
     * Reads the profile saved by setGlobalVar under the product-based key. A null product ID
     * throws IllegalArgumentException, and a missing variable throws IllegalStateException.
     */
    public IOSGiProperties getGlobalVar(String productId) throws ToolException {
        IOSGiProperties profileProps = null;
        if (productId == null)
            throw new IllegalArgumentException("Product ID object cannot be null.");
        try {
            initEnvironmentHelper();
        } catch (ToolException e) {
            throw new OSGiException(e);
        }
        String varId = getProfileGlobalVarId(productId);
        profileProps = (IOSGiProperties) envHelper.getGlobalVar(varId);
        if (profileProps == null)
            throw new IllegalStateException("Profile properties are not saved in installer. Could not find '" + varId +
                    "' installer variable.");

        return profileProps;
    }

    /**
     * Saves this object itself, not a copy made here, under the product-based key.
     */
    public void setGlobalVar(String productId) throws OSGiException {
        try {
            initEnvironmentHelper();
        } catch (ToolException e) {
            throw new OSGiException(e);
        }
        envHelper.setGlobalVar(getProfileGlobalVarId(productId), this);
    }

    @Override
    public String getProductName() {
        return getProperty(OSGiConfigIniProp.PRODUCT_PROP_NAME.getKey());
    }

    @Override
    public void setProductName(String productProp) {
        setProperty(OSGiConfigIniProp.PRODUCT_PROP_NAME.getKey(), productProp);
    }

    /**
     * Splits the boot-delegation property on commas and trims each entry. An absent or blank
     * property gives an empty array.
     */
    public String[] getBootdelegationPackages() {
        String bootdelegationPkgs = getProperty(OSGiConfigIniProp.OSGI_BOOTDELEGATION.getKey());
        List<String> packageList = new ArrayList<String>();
        if (bootdelegationPkgs != null && !bootdelegationPkgs.trim().isEmpty()) {
            StringTokenizer tok = new StringTokenizer(bootdelegationPkgs, ",");
            while (tok.hasMoreTokens()) {
                String bootdelegationPackage = tok.nextToken();
                packageList.add(bootdelegationPackage.trim());
            }
        }

        return packageList.toArray(new String[packageList.size()]);
    }

    /**
     * Appends the given packages to the boot-delegation list, skipping those already covered
     * unless forceAppend is set. Covered entries are set to null in the caller's array. Example:
     * list "org.a.*,b.c" with packages [org.a.x, d.e] gives "org.a.*,b.c,d.e".
     */
    public void setBootdelegationPackages(String[] packages, boolean forceAppend) {
        if (packages == null)
            throw new IllegalArgumentException("Boot delegation packages to add must not be null");

        String bootdelegationPkgs = getProperty(OSGiConfigIniProp.OSGI_BOOTDELEGATION.getKey());
        StringBuilder newPackageList = new StringBuilder();

        if (bootdelegationPkgs != null && !bootdelegationPkgs.trim().isEmpty()) {
            StringTokenizer tok = new StringTokenizer(bootdelegationPkgs, ",");
            while (tok.hasMoreTokens()) {
                String bootdelegationPackage = tok.nextToken();
                if (newPackageList.length() > 0)
                    newPackageList.append(',');
                newPackageList.append(bootdelegationPackage);

                if (forceAppend)
                    continue;

                // An existing "*" already delegates everything, so the method returns without
                // writing the property and leaves it as it was.
                if ("*".equals(bootdelegationPackage))
                    return;

                for (int i=0; i<packages.length; i++) {
                    String pkg = packages[i];
                    if (pkg != null && !pkg.trim().isEmpty()) {
                        // A wildcard entry such as "org.a.*" gives the prefix "org.a.", so
                        // "org.a.x" and "org.a.y.z" are covered; entries without a wildcard must
                        // match exactly. Existing entries are compared untrimmed.
                        if (bootdelegationPackage.endsWith(".*")) {
                            String packagePrefix = bootdelegationPackage.substring(0, bootdelegationPackage.lastIndexOf('*'));
                            if (pkg.startsWith(packagePrefix))
                                packages[i] = null;
                        } else if (bootdelegationPackage.equals(pkg)) {
                            packages[i] = null;
                        }
                    }
                }
            }
        }

        // Only packages not nulled above, and not blank, are appended, each after a comma once the
        // list is non-empty.
        for(String pkg : packages) {
            if (pkg != null && !pkg.trim().isEmpty()) {
                if (newPackageList.length() > 0)
                    newPackageList.append(',');
                newPackageList.append(pkg);
            }
        }

        setProperty(OSGiConfigIniProp.OSGI_BOOTDELEGATION.getKey(), newPackageList.toString());
    }

    public void setWorkDir(String workDir) {
        this.workDir = workDir;
    }

    public String getWorkDir() {
        return workDir;
    }

    /**
     * Uses profile ID "1" for the service ID.
     */
    @Override
    public void calculateServiceID(String ver, String verCode) {
        calculateServiceID(ver, verCode, "1");
    }

    /**
     * Derives the final service name and display name from the current base names. On Windows the
     * name becomes base + verCode + "_" + installerID + "." + profileID; for example svc, 10,
     * installer 2 and profile 1 give svc10_2.1, shown as "Name (2)". Elsewhere it is just svc10
     * with the display name unchanged.
     */
    public void calculateServiceID(String ver, String verCode, String profileID) {
        String serviceName = getServiceName();
        String srvDisplayName = getServiceDisplayName();
        if (DistManUtils.isAnyWindows()) {
            int installerID = 1;
            printDebug("Getting SAGEnvironmentManager...");
            if (installerAccess != null) {
                // Without an environment manager the installer ID stays 1, which also keeps the
                // display name without a suffix.
                ISAGEnvironmentManager envManager = installerAccess.getSAGEnvironmentManager();
                if (envManager != null) {
                    printDebug("Found SAGEnvironmentManager. Getting Installer ID for " + installerAccess.getInstallDir());
                    ISAGEnvironment sagEnv = envManager.getEnvironment(installerAccess.getInstallDir());
                    installerID = sagEnv.getID();
                }
            }
            printDebug("Installer ID: " + installerID);
            String srvName = serviceName + verCode + "_" + installerID + "." + profileID;
            if (installerAccess != null) {
                IServiceHelper serviceHelper = installerAccess.createServiceHelper();
                if (serviceHelper != null) {
                    try {
                        // If a Windows service with the computed name already exists, the method
                        // returns and the names are left unchanged. An error while checking is
                        // only logged, and the new names are still applied.
                        if (serviceHelper.serviceExists(srvName)) {
                            printDebug("Service already exists:" + srvName);
                            return;
                        }
                    } catch (ServiceHelperException e) {
                        printError("Could not check Windows service list.\nReason: " + e.getMessage());
                    }
                }
            } else {
                printWarning("There is no instance of IInstallerAccess so service existance could not be checked.");
            }
            setDefaultServiceName(srvName);
            if (installerID == 1)
                setDefaultServiceDisplayName(srvDisplayName);
            else
                setDefaultServiceDisplayName(srvDisplayName+" ("+installerID+")");
        } else {
            setDefaultServiceName(serviceName + verCode);
            setDefaultServiceDisplayName(srvDisplayName);
        }
    }

    public void enableJAAS() {
        setProperty(OSGiConfigIniProp.JAAS_ENABLED.getKey(), "true");
    }

    public void disableJAAS() {
        setProperty(OSGiConfigIniProp.JAAS_ENABLED.getKey(), "false");
    }

    public void baseConfiguration() {
        //no base configuration.
    }

    /**
     * Delegates to the shared HTTP/HTTPS logic; the flag chooses which connectors and which port
     * property are affected.
     */
    public void manageHTTPDynamicConfiguration(Properties httpProps) {
        manageCatalinaDynamicConfiguration(httpProps, IOSGiDynamicProperties.DynamicConfigurations.TOMCAT_HTTP.getKey(), true);
    }

    public void manageHTTPSDynamicConfiguration(Properties httpsProps) {
        manageCatalinaDynamicConfiguration(httpsProps, IOSGiDynamicProperties.DynamicConfigurations.TOMCAT_HTTPS.getKey(), false);
    }

    /**
     * In install mode an existing first JMX configuration is enabled and given the port only when
     * it has the default suffix, and the static JMX port is then removed. With no JMX
     * configuration, a default-suffix one is added, enabled and given the port. In uninstall mode
     * every JMX configuration is marked for removal.
     */
    public void manageJMXDynamicConfiguration(int port) {
        printDebug("manageJMXDynamicConfiguration: ENTER");
        String jmxKeyID;
        jmxKeyID = IOSGiDynamicProperties.DynamicConfigurations.JMX.getKey();
        List<IOSGiDynamicProperties> dynamicConfigurations = getListDynamicConfigurationsFor(jmxKeyID);
        if (isInstall) {
            if (dynamicConfigurations != null && !dynamicConfigurations.isEmpty()) {
                IOSGiDynamicProperties dynamicConfiguration = dynamicConfigurations.get(0);
                if (dynamicConfiguration.isDefaultSuffix()) {
                    dynamicConfiguration.setEnabled(true);
                    dynamicConfiguration.setPort(port);
                    removePort(OSGiConfigIniProp.JMX_PORT.getKey());
                }
            } else {
                if (!addDynamicConfiguration(jmxKeyID, "default", new Properties())) {
                    printError("Could not add configuration for JMX.");
                    printDebug("manageJMXDynamicConfiguration: EXIT");
                }
                IOSGiDynamicProperties dynamicConfiguration = getDynamicConfigurationFor(jmxKeyID, "default");
                dynamicConfiguration.setEnabled(true);
                dynamicConfiguration.setPort(port);
            }
        } else {
            if (dynamicConfigurations != null) {
                removeDynamicConfigurations(jmxKeyID);
            }
        }
        printDebug("manageJMXDynamicConfiguration: EXIT");
    }

    /**
     * Only adds an SSO configuration, with no suffix, when none exists, so an existing one keeps
     * its values. Store type 0 fills both truststore and keystore defaults, 1 only truststore, 2
     * only keystore, and any other value neither. Lifetime and cache location are always filled.
     * In uninstall mode the first SSO configuration is marked for removal.
     */
    public void manageSSODynamicConfiguration(int ssoStoreType) {
        printDebug("manageSSODynamicConfiguration: ENTER");
        String ssoKeyID = IOSGiDynamicProperties.DynamicConfigurations.SSO.getKey();
        IOSGiDynamicProperties dynamicConfig = getDynamicConfigurationFor(ssoKeyID, null);
        if (isInstall) {
            if (dynamicConfig == null) {
                if (!addDynamicConfiguration(ssoKeyID, null, new Properties())) {
                    printError("Could not add configuration for SSO.");
                    printDebug("manageSSODynamicConfiguration: EXIT");
                    return;
                }
                dynamicConfig = getDynamicConfigurationFor(ssoKeyID, null);
                if (dynamicConfig != null) {
                    if (ssoStoreType == 0 || ssoStoreType == 1) {
                        dynamicConfig.setProperty(IOSGiDynamicProperties.SSODynamicConfiguration.TRUSTSTORE_LOCATION.getKey(), IOSGiDynamicProperties.SSODynamicConfiguration.TRUSTSTORE_LOCATION.getDefaultValue());
                        dynamicConfig.setProperty(IOSGiDynamicProperties.SSODynamicConfiguration.TRUSTSTORE_ALIAS.getKey(), IOSGiDynamicProperties.SSODynamicConfiguration.TRUSTSTORE_ALIAS.getDefaultValue());
                        dynamicConfig.setProperty(IOSGiDynamicProperties.SSODynamicConfiguration.TRUSTSTORE_PASSWORD.getKey(), IOSGiDynamicProperties.SSODynamicConfiguration.TRUSTSTORE_PASSWORD.getDefaultValue());
                        dynamicConfig.setProperty(IOSGiDynamicProperties.SSODynamicConfiguration.TRUSTSTORE_TYPE.getKey(), IOSGiDynamicProperties.SSODynamicConfiguration.TRUSTSTORE_TYPE.getDefaultValue());
                    }
                    if (ssoStoreType == 0 || ssoStoreType == 2) {
                        dynamicConfig.setProperty(IOSGiDynamicProperties.SSODynamicConfiguration.KEYSTORE_LOCATION.getKey(), IOSGiDynamicProperties.SSODynamicConfiguration.KEYSTORE_LOCATION.getDefaultValue());
                        dynamicConfig.setProperty(IOSGiDynamicProperties.SSODynamicConfiguration.KEYSTORE_ALIAS.getKey(), IOSGiDynamicProperties.SSODynamicConfiguration.KEYSTORE_ALIAS.getDefaultValue());
                        dynamicConfig.setProperty(IOSGiDynamicProperties.SSODynamicConfiguration.KEYSTORE_PASSWORD.getKey(), IOSGiDynamicProperties.SSODynamicConfiguration.KEYSTORE_PASSWORD.getDefaultValue());
                        dynamicConfig.setProperty(IOSGiDynamicProperties.SSODynamicConfiguration.KEYSTORE_TYPE.getKey(), IOSGiDynamicProperties.SSODynamicConfiguration.KEYSTORE_TYPE.getDefaultValue());
                    }
                    dynamicConfig.setProperty(IOSGiDynamicProperties.SSODynamicConfiguration.LIFE_PERIOD.getKey(), IOSGiDynamicProperties.SSODynamicConfiguration.LIFE_PERIOD.getDefaultValue());
                    dynamicConfig.setProperty(IOSGiDynamicProperties.SSODynamicConfiguration.EHCACHE_LOCATION.getKey(), IOSGiDynamicProperties.SSODynamicConfiguration.EHCACHE_LOCATION.getDefaultValue());
                    dynamicConfig.setEnabled(true);
                }
            }
        } else {
            if (dynamicConfig != null) {
                removeDynamicConfiguration(ssoKeyID, null);
            }
        }
        printDebug("manageSSODynamicConfiguration: EXIT");
    }

    /**
     * The HTTPS port is optional: with it the returned properties carry a redirect port as well.
     * Both values are parsed with Integer.parseInt, which throws NumberFormatException when they
     * are not numeric.
     */
    public Properties getDefaultTomcatHTTPProperties(String httpPort, String httpsPort) {
        if (httpPort == null || httpPort.trim().isEmpty())
            throw new IllegalArgumentException("HTTP port value could not be null or empty.");
        if (httpsPort != null && !httpsPort.isEmpty())
            return new HTTPDynamicProperties(Integer.parseInt(httpPort), Integer.parseInt(httpsPort));
        return new HTTPDynamicProperties(Integer.parseInt(httpPort));
    }

    /**
     * Builds HTTPS properties that point at the keystore in the profile's tomcat/conf directory.
     * On Windows the path uses forward slashes, and on AIX and Linux s390x the key manager
     * algorithm is IbmX509 instead of SunX509.
     */
    public Properties getDefaultTomcatHTTPSProperties(String httpsPort) {
        if (httpsPort == null || httpsPort.trim().isEmpty())
            throw new IllegalArgumentException("HTTPS port value could not be null or empty.");
        File jksFile = new File(getConfigDir(), "tomcat/conf/localhost_dont_use_in_production.jks");
        String jksFilePath = jksFile.getAbsolutePath();
        if (DistManUtils.isAnyWindows()) {
            jksFilePath = jksFilePath.replace("\\", "/");
        }

        String algorithm = "SunX509";
        if (DistManUtils.isAIX() || DistManUtils.isLinuxS390X())
            algorithm = "IbmX509";
        return new HTTPSDynamicProperties(Integer.parseInt(httpsPort), jksFilePath, algorithm);
    }

    /**
     * Dumps only the profile's own properties, not the template fallbacks, numbered from 1.
     */
    public void printConfigIniProperties() {
        Set<Map.Entry<Object, Object>> entries = configIniProps.entrySet();
        int index = 0;
        printDebug("------ config.ini properties ------");
        for (Map.Entry<Object, Object> entry : entries) {
            ++index;
                printDebug("ConfigIni["+index+"]: key: '"+entry.getKey()+"' value: '"+entry.getValue()+"'");
        }
        printDebug("-----------------------------------");
    }

    private IInstallerAccess  installerAccess;
    private ITools            tools;
    private IEnvironmentHelper envHelper;

    private IOSGiUtils               osgiUtils;

    private TanukiWrapperImpl tanukiWrapper;

    /**
     * Properties of the template's config.ini, loaded by getTemplateName(File); null when the
     * profile names its template itself or is migrating.
     */
    protected Properties sharedProperties;

    protected String serviceName;
    protected String serviceDisplayName;
    protected String serviceDescription;
    protected String productDisplayName;
    
    /**
     * Set once in the constructor: true when installing, false when uninstalling.
     */
    private boolean isInstall;
    protected boolean isInstallService;

    private String templateName;
    protected String instanceName;

    private String workDir = "";

    /**
     * Cache filled by getProfileDir or set by setProfileDir; every profile path is built from it.
     */
    private File profileDir;
    protected Properties configIniProps;
    private String osgiPort;
    /**
     * Port property name mapped to its value; the key set is what updatePortsList writes as the
     * port list.
     */
    private HashMap<String, String> ports;

    /**
     * Dynamic configuration ID mapped to its configurations, one per suffix; filled by
     * loadDynamicProps and addDynamicConfiguration, and pruned by storeDynamicConfigurations.
     */
    private HashMap<String, List<IOSGiDynamicProperties>> dynamicProps;
}
