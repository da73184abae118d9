/*
 * Empty interface that declares no methods for implementers to provide.
 */
package com.welbefen.connector.ocu;

public interface Message {

}
