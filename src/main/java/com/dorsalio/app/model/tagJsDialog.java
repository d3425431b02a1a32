package com.dorsalio.app.model;

/**
 * A dialog asked for by the web page.
 */
public class tagJsDialog {
    /** 0 no button, 1 one button, 2 two buttons. */
    public int type;
    /** 1: back closes the dialog. */
    public int backEnable;
    public tagText title;
    public tagText content;
    public tagButton oneBtn;
    public tagButton leftBtn;
    public tagButton rightBtn;

    public static class tagText {
        /** 0 plain text, else HTML. */
        public int textType;
        public String text;
        /** 1 left, else centred. */
        public int gravity;
    }

    public static class tagButton {
        public String btnText;
        /** "#rrggbb", or empty. */
        public String btnTextColor;
    }
}
