package com.allevia;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

/** The JVM-wide proxy for the app's outgoing connections (time-stamp requests, downloads). */
public final class ProxySettings {

    private static final String[] PROPERTIES = {"http.proxyHost", "http.proxyPort", "https.proxyHost",
            "https.proxyPort", "socksProxyHost", "socksProxyPort"};

    private ProxySettings() {
    }

    /**
     * A "socks..." schema sets the SOCKS proxy, any other the HTTP and HTTPS proxy; an empty or
     * negative port leaves the default; an empty login sets no credentials.
     */
    public static void setProxySettings(String schema, String host, String port, String login, String password) {
        disableProxy();
        boolean socks = schema != null && schema.toLowerCase().startsWith("socks");
        for (String prefix : socks ? new String[] {"socksProxy"} : new String[] {"http.proxy", "https.proxy"}) {
            System.setProperty(prefix + "Host", host);
            if (port != null && !port.isEmpty() && !port.startsWith("-")) {
                System.setProperty(prefix + "Port", port);
            }
        }
        if (login != null && !login.isEmpty()) {
            char[] secret = password == null ? new char[0] : password.toCharArray();
            Authenticator.setDefault(new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return getRequestorType() == RequestorType.PROXY
                            ? new PasswordAuthentication(login, secret) : null;
                }
            });
        }
    }

    public static void disableProxy() {
        for (String property : PROPERTIES) {
            System.clearProperty(property);
        }
        Authenticator.setDefault(null);
    }
}
