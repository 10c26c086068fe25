/*
 * Holds the title, message and confirm-button label for one language of the rate dialog.
 */
package com.talrotra.videoplayer.activity;

class RateText {
    String buttonText = "";
    String message = "";
    String title = "";

    public RateText(String title, String message, String laterText, String buttonText) {
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
    }
}
