/**
 * Parses one ad from a parameter string after replacing ||QQNO|| with the session uin and
 * ||LICENCE|| with QqSession.serverHost. DESC and SUBJECT are URL-decoded; response lists are read
 * only when RESPCONDITION is MANUAL or AUTO, each split by DataStoreUtil.splitCsv into an array of
 * eight. The item becomes available only when the four list counts agree, and uin stays 0 until
 * the handler sets it.
 */
public final class AdMsgItem {
  public String description;
  public String subject;
  public String respCondition;
  /**
   * Parallel arrays: index i of descs, types, dests and contents describes the same response
   * choice.
   */
  public String[] respDescs = new String[8];
  public int respDescCount;
  public String[] respContentTypes = new String[8];
  public int respContentTypeCount;
  public String[] respDests = new String[8];
  public int respDestCount;
  public String[] respContents = new String[8];
  public int respContentCount;
  /**
   * Stays false for an unrecognised condition or mismatched counts; the handler drops such items.
   */
  public boolean available = false;
  public long uin = 0L;
  
  public AdMsgItem(AdMsgHandler owner, String content) {
    String filled = fillPlaceholders(content);
    description = DataStoreUtil.urlDecode(DataStoreUtil.getParamValue(
        "DESC", filled));
    subject = DataStoreUtil.urlDecode(DataStoreUtil.getParamValue(
        "SUBJECT", filled));
    respCondition = DataStoreUtil.getParamValue("RESPCONDITION", filled);
    if (respCondition.equals("MANUAL") || respCondition.equals("AUTO")) {
      String descText = DataStoreUtil.getParamValue("RESPDESC", filled);
      respDescCount = DataStoreUtil.splitCsv(respDescs, descText);
      String typesText = DataStoreUtil.getParamValue(
          "RESPCONTENTTYPES", filled);
      respContentTypeCount = DataStoreUtil.splitCsv(
          respContentTypes, typesText);
      String destText = DataStoreUtil.getParamValue("RESPDEST", filled);
      respDestCount = DataStoreUtil.splitCsv(respDests, destText);
      String contentsText = DataStoreUtil.getParamValue(
          "RESPCONTENTS", filled);
      respContentCount = DataStoreUtil.splitCsv(respContents,
          contentsText);
      // the item is only usable when all response lists have the same length
      if (respDescCount == respContentTypeCount
          && respContentTypeCount == respDestCount
          && respDestCount == respContentCount) {
        // Descriptions, destinations and contents are decoded, while types stay raw for exact
        // comparison with the handler's names.
        for (int i = 0; i < respDescCount; i++) {
          respDescs[i] = DataStoreUtil.urlDecode(respDescs[i]);
          respDests[i] = DataStoreUtil.urlDecode(respDests[i]);
          respContents[i] = DataStoreUtil.urlDecode(respContents[i]);
        }
        available = true;
      }
    }
  }
  
  /**
   * Runs before any field is read, so substituted values can appear in every parameter.
   */
  private static String fillPlaceholders(String message) {
    return DataStoreUtil.replaceAll(DataStoreUtil.replaceAll(
        message, 0, "||QQNO||", KQQMIDlet.connectionManager.uin), 0,
        "||LICENCE||", QqSession.serverHost);
  }
}
