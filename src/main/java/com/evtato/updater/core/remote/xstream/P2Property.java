package com.evtato.updater.core.remote.xstream;

/**
 * A property element (name and value attributes) of a p2 artifacts.xml.
 */
public class P2Property {

    private String name;
    private String value;
}
