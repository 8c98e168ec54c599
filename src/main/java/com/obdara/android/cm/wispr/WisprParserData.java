/*
 * Holds the values read from a WISPr gateway XML block, finding each one by a plain text search
 * for its tag pair instead of by XML parsing. parse fills every tag-backed field from a single
 * block through getString and getInt. The protected fields let subclasses such as
 * WisprParserDataMaxis set them from other page formats.
 */
package com.obdara.android.cm.wispr;

public class WisprParserData {

    private static String loginUrlTagStart = "<LoginURL>";
    private static String loginUrlTagEnd = "</LoginURL>";
    private static String logoffUrlTagStart = "<LogoffURL>";
    private static String logoffUrlTagEnd = "</LogoffURL>";
    private static String messageTypeTagStart = "<MessageType>";
    private static String messageTypeTagEnd = "</MessageType>";
    private static String responseCodeTagStart = "<ResponseCode>";
    private static String responseCodeTagEnd = "</ResponseCode>";
    private static final String DelayStart = "<Delay>";
    private static final String DelayEnd = "</Delay>";
    private static String replyMessageTagStart = "<ReplyMessage>";
    private static String replyMessageTagEnd = "</ReplyMessage>";
    private static final String KLoginResultsURL = "<LoginResultsURL>";
    private static final String KLoginResultsURLEnd = "</LoginResultsURL>";

    /**
     * -1 marks a value that was absent or not numeric, for messageType, responseCode and delay
     * alike.
     */
    protected int messageType = -1;
    protected int responseCode = -1;
    private int delay = -1;

    private String loginURL = null;
    protected String logoutURL = null;
    private String loginResultsURL = null;
    private String nextURL = null;
    protected String replyMessage = null;

    public int getMessageType() {
        return messageType;
    }

    public int getDelay() {
        return delay;
    }

    public void setMessageType(final int messageType) {
        this.messageType = messageType;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(final int responseCode) {
        this.responseCode = responseCode;
    }

    public String getLoginURL() {
        return loginURL;
    }

    public void setLoginURL(final String loginURL) {
        this.loginURL = loginURL;
    }

    public String getLogoutURL() {
        return logoutURL;
    }

    public void setLogoutURL(final String logoutURL) {
        this.logoutURL = logoutURL;
    }

    public String getLoginResultsURL() {
        return loginResultsURL;
    }

    public void setLoginResultsURL(final String loginResultsURL) {
        this.loginResultsURL = loginResultsURL;
    }

    public String getNextURL() {
        return nextURL;
    }

    public void setNextURL(final String nextURL) {
        this.nextURL = nextURL;
    }

    /**
     * Returns the text between the first startTag and the first endTag after it, or null when
     * either is absent. The end tag is searched only after the start tag, so an earlier stray end
     * tag is ignored.
     */
    protected String getString(String startTag, String endTag, String block) {
        String ret = null;
        int start = block.indexOf(startTag);

        if (start != -1) {
            start += startTag.length();
            int end = block.substring(start).indexOf(endTag);

            if (end != -1) {
                ret = block.substring(start, start + end);
            }
        }

        return ret;
    }

    /**
     * Uses the same search as getString, then parses the trimmed text. For the block x<Delay> 5
     * </Delay>, the start index 1 plus the tag length 7 gives 8, the end tag is found 3 characters
     * later, and the value " 5 " trims to 5.
     */
    private int getInt(String startTag, String endTag, String block) {
        int ret = -1;
        int start = block.indexOf(startTag);

        if (start != -1) {
            start += startTag.length();
            int end = block.substring(start).indexOf(endTag);

            if (end != -1) {
                final String value = block.substring(start, start + end);

                try {
                    ret = Integer.valueOf(value.trim());
                } catch (NumberFormatException e) {
                    // not a number: left at -1, as for a missing tag
                }
            }
        }

        return ret;
    }

    /**
     * A null block changes nothing. Otherwise every tag-backed field is overwritten, so a tag
     * missing from the block resets its field to null or -1. nextURL is never set here.
     */
    void parse(final String wisprBlock) {
        if (wisprBlock != null) {
            loginURL = getString(loginUrlTagStart, loginUrlTagEnd, wisprBlock);
            logoutURL = getString(logoffUrlTagStart, logoffUrlTagEnd, wisprBlock);
            messageType = getInt(messageTypeTagStart, messageTypeTagEnd, wisprBlock);
            responseCode = getInt(responseCodeTagStart, responseCodeTagEnd, wisprBlock);
            delay = getInt(DelayStart, DelayEnd, wisprBlock);
            replyMessage = getString(replyMessageTagStart, replyMessageTagEnd, wisprBlock);
            loginResultsURL = getString(KLoginResultsURL, KLoginResultsURLEnd, wisprBlock);
        }
    }

    public String getReplyMessage() {
        return replyMessage;
    }
}
