package com.logica.smpp.util;

/**
 * Stand-in for the Logica SMPP library's util.Queue (the library is served by no registry): it hands on
 * to org.smpp.util.Queue of org.opensmpp:opensmpp-core, the same library under the package org.smpp.
 */
public class Queue extends org.smpp.util.Queue {
}
