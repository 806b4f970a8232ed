package com.logica.smpp.pdu;

/**
 * Stand-in for the Logica SMPP library's pdu.SubmitSM (the library is served by no registry): it hands on
 * to org.smpp.pdu.SubmitSM of org.opensmpp:opensmpp-core, the same library under the package org.smpp.
 */
public class SubmitSM extends org.smpp.pdu.SubmitSM {
}
