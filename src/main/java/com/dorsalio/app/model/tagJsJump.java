package com.dorsalio.app.model;

/**
 * A jump asked for by the web page.
 */
public class tagJsJump {
    /**
     * 1 app tasks, 2 screenshot tasks, 3 sign tasks, 4 large task, 5 web page, 6 settings,
     * 7 browser.
     */
    public int type;
    public tagJumpData data;

    public static class tagJumpData {
        public String titleBgColor;
        public String url;
        public int isCloseSelf;
        public int refreshFlag;
    }
}
