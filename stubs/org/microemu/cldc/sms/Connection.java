// Stand-in for the phone's SMS radio: MicroEmulator's sms:// handler (whose newMessage gives null),
// printing each text message instead of sending it.
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Date;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {
  private String address;

  // the emulator's Connector.open("sms://...") comes here
  public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
    Connection c = new Connection();
    c.address = name;
    return c;
  }

  public Message newMessage(String type) {
    return newMessage(type, address);
  }

  public Message newMessage(String type, String address) {
    if (!TEXT_MESSAGE.equals(type)) {
      throw new IllegalArgumentException(type);
    }
    Text t = new Text();
    t.address = address;
    return t;
  }

  public int numberOfSegments(Message msg) {
    return 1;
  }

  /**
   * Throws at once, where the JSR 120 receive blocks until a message arrives.
   */
  public Message receive() throws IOException {
    throw new IOException("no incoming SMS");
  }

  /**
   * Prints the number and text to standard output instead of transmitting them as the JSR 120
   * MessageConnection does.
   */
  public void send(Message msg) throws IOException {
    String to = msg.getAddress() == null ? "" : msg.getAddress();
    if (to.startsWith("sms://")) {
      to = to.substring(6);
    }
    System.out.println("SMS to " + to + ": " + ((TextMessage) msg).getPayloadText());
  }

  public void setMessageListener(MessageListener listener) {
  }

  public void close() {
  }

  // keeps only the address and the text
  static class Text implements TextMessage {
    String address, text;
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public Date getTimestamp() { return null; }
    public String getPayloadText() { return text; }
    public void setPayloadText(String text) { this.text = text; }
  }
}
