public final class QqNumber {
  public long uin = 0L;
  public String uinText = null;
  public short status = 0;
  public short level = 0;
  
  public QqNumber(String number) {
    try {
      uin = Long.parseLong(number);
    } catch (NumberFormatException e) {
      uin = 0L;
    }
    uinText = number;
  }
  
  public QqNumber(long number) {
    uin = number;
    uinText = new StringBuffer().append("").append(number).toString();
  }
}
