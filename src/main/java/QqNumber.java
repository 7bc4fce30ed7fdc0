/**
 * Holds a contact's uin, nick, face and level; a non-numeric string gives uin 0 and is still kept
 * as the nick.
 */
public final class QqNumber {
  public long uin = 0L;
  public String nick = null;
  public short face = 0;
  public short level = 0;
  
  public QqNumber(String number) {
    try {
      uin = Long.parseLong(number);
    } catch (NumberFormatException e) {
      uin = 0L;
    }
    nick = number;
  }
  
  public QqNumber(long number) {
    uin = number;
    nick = new StringBuffer().append("").append(number).toString();
  }
}
