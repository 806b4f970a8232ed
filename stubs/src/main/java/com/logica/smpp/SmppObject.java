package com.logica.smpp;

/**
 * Stand-in for the Logica SMPP library's SmppObject (the library is served by no registry): it hands on
 * to org.smpp.SmppObject of org.opensmpp:opensmpp-core, the same library under the package org.smpp.
 */
public class SmppObject extends org.smpp.SmppObject {
}
