/*
 * Wraps a plain TCP java.net.Socket to the server, reporting any connection failure as
 * PvCException and handing out the socket's streams. The sslHandShake flag is kept on the
 * instance. close releases the socket and sets it to null, so repeated calls do nothing.
 */
package com.ibm.osg.service.deviceagent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

// This class wraps the socket connection to the server

public class DeviceAgentSocket {

  private final static String copyrightString = "(C) Copyright Acme Systems Inc., an Example Company 2000";

  Socket sock;
  boolean sslHandShake = false;

  DeviceAgentSocket(String host, int port, boolean sslHandShake) throws PvCException {

    this.sslHandShake = sslHandShake;

    try {
      sock = new Socket(host, port);

    } catch (Exception e) {
      throw new PvCException("Problem creating connection to server: "+e.getMessage());
    }
  }

  /**
   * Connects to host and port and reports failures the same way as the other constructor.
   */
  DeviceAgentSocket(String prohost, int proport, String host, int port, boolean sslHandShake) throws PvCException {

    this.sslHandShake = sslHandShake;

    try {
      sock = new Socket(host, port);
    } catch (Exception e) {
      throw new PvCException("Problem creating connection to server: "+e.getMessage());
    }
  }

  InputStream getInputStream() throws IOException {

    return sock.getInputStream();

  }

  OutputStream getOutputStream() throws IOException {

    return sock.getOutputStream();

  }

  void close() throws IOException {

    if (sock != null) {

      sock.close();

      sock = null;

    }
  }
}
