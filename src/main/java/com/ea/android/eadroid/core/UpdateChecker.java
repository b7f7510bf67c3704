/*
 * Checks a remote XML feed for an app update on a background thread. run builds the query from the
 * UpdateURL system property plus the stored UserAgent, Channel and MIDlet-Version properties, and
 * does nothing when UpdateURL is unset or empty. fetchUpdate downloads the feed and copies known
 * fields from each android element into updateInfo. It reports whether a non-zero state came with
 * a download URL and name. If so, an UpdateDialog is posted to the activity's handler.
 */
package com.ea.android.eadroid.core;

import android.app.ProgressDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class UpdateChecker implements Runnable {

    ProgressDialog progressDialog;

    /**
     * Filled by fetchUpdate and handed to UpdateDialog; values from a later android element
     * overwrite those from an earlier one.
     */
    HashMap updateInfo = new HashMap();

    /**
     * Child element names read from each android element; the same strings become the keys in
     * updateInfo.
     */
    private String[] infoKeys = { "state", "apkurl", "apkName", "updateInfo" };

    EaActivity activity;

    public UpdateChecker(EaActivity activity) {
        this.activity = activity;
    }

    private boolean fetchUpdate(String url) throws IOException, ParserConfigurationException,
            SAXException {
        try {
            URL mURL = new URL(url);

            HttpURLConnection connection = (HttpURLConnection) mURL.openConnection();

            // Only a 200 response is parsed; any other status makes the method return false.
            if (connection.getResponseCode() == 200) {
                InputStream inputStream = connection.getInputStream();

                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document document = builder.parse(new InputSource(inputStream));

                Element root = document.getDocumentElement();
                NodeList modes = root.getElementsByTagName("android");
                if (modes != null && modes.getLength() > 0) {
                    for (int i = 0; i < modes.getLength(); i++) {
                        Element locale = (Element) modes.item(i);

                        for (int j = 0; j < infoKeys.length; j++) {
                            NodeList value = locale.getElementsByTagName(infoKeys[j]);

                            // Uses only the first matching descendant for each key and only its
                            // first child's value, so an element without text leaves that key
                            // unset.
                            Element valueItem = (Element) value.item(0);

                            if (valueItem != null && valueItem.getFirstChild() != null) {
                                System.out.println(infoKeys[j] + valueItem.getFirstChild().getNodeValue());
                                updateInfo.put(infoKeys[j], valueItem.getFirstChild().getNodeValue());
                            }
                        }
                    }
                }

                String state = (String) updateInfo.get("state");
                String apkurl = (String) updateInfo.get("apkurl");
                String apkName = (String) updateInfo.get("apkName");

                // All three fields must be present and non-empty. Then any state other than the
                // string 0 means an update: state 1 gives true and state 0 gives false.
                if (!"".equals(apkurl) && !"".equals(state) && !"".equals(apkName)
                        && state != null && apkurl != null && apkName != null) {
                    return !"0".equals(state);
                }
            }
        } catch (FactoryConfigurationError e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public final void run() {
        try {
            // Reads a JVM system property, not one of the manifest properties held by AppManager.
            String updateURL = System.getProperty("UpdateURL", "");

            if (!"".equals(updateURL)) {
                String userAgent = AppManager.getInstance().getStoredProperty("UserAgent");
                String channel = AppManager.getInstance().getStoredProperty("Channel");
                String version = AppManager.getInstance().getStoredProperty("MIDlet-Version");
                // Values are appended as they are, without URL encoding, and a missing one becomes
                // the text null. For base U with only Channel c1 stored, the result is
                // U?UserAgent=null&Channel=c1&Version=null.
                updateURL = new StringBuffer(updateURL).append("?UserAgent=").append(userAgent)
                        .append("&Channel=").append(channel).append("&Version=").append(version)
                        .toString();

                boolean available = fetchUpdate(updateURL);
                System.out.println("updateURL = " + updateURL + "_" + available);

                if (available) {
                    activity.getHandler().post(
                            new UpdateDialog(this, activity, (String) (updateInfo.get("updateInfo")), updateInfo));
                }

            }
        } catch (Exception e) {
            // Network, parse and other failures are only printed, and no dialog appears.
            e.printStackTrace();
        }
    }

}
