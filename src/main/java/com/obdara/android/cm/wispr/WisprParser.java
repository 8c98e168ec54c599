/*
 * Cuts the WISPAccessGatewayParam element out of a page and passes it to WisprParserData.parse,
 * keeping the result for getWisprData.
 */
package com.obdara.android.cm.wispr;

public class WisprParser {

    private static final String KTextWISPAccessGatewayParamStart = "<WISPAccessGatewayParam";
    private static final String KTextWISPAccessGatewayParamEnd = "</WISPAccessGatewayParam>";

    private WisprParserData data = null;

    private String pageContent = null;

    public WisprParser(final String dataAsString) {
        pageContent = dataAsString;
    }

    /**
     * Returns the text from the first start tag through the end of the first closing tag, or null
     * if either tag is missing.
     */
    private String getWisprBlock() {
        String ret = null;
        int start = pageContent.indexOf(KTextWISPAccessGatewayParamStart);

        if (start >= 0) {
            int end = pageContent.indexOf(KTextWISPAccessGatewayParamEnd);
            if (end >= 0) {
                end += KTextWISPAccessGatewayParamEnd.length();
                ret = pageContent.substring(start, end);
            }
        }

        return ret;
    }

    /**
     * Reuses the same data object on repeated calls. When no block is found, parse(null) leaves
     * its fields at their defaults or earlier values.
     */
    public void parseResponse() {
        if (data == null) {
            data = new WisprParserData();
        }
        final String part = getWisprBlock();
        data.parse(part);
    }

    public WisprParserData getWisprData() {
        return data;
    }
}
