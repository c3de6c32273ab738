/*
 * Declares one callback that takes an untyped message and returns a boolean.
 */
package com.dalvivik.sgms.util;

/**
 * Receiver of the control messages that a ServiceListener takes in.
 */
public interface ServiceListenerInf {
	boolean handleServiceEvent(Object msg);
}
