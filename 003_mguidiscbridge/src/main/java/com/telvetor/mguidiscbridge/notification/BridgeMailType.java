/*
 * Kinds of mail that can trigger a Discord message, each tied to the config path of its
 * direct-message template.
 */
package com.telvetor.mguidiscbridge.notification;

public enum BridgeMailType {
    LETTER("dm-letter"),
    BOOK_LETTER("dm-book-letter"),
    PACKAGE("dm-package"),
    COD_PACKAGE("dm-cod-package"),
    COD_ITEM_CURRENCY_PAYMENT("dm-cod-item-currency-payment"),
    RETURNED_COD_PACKAGE("dm-returned-cod-package"),
    MONEY_MAIL("dm-money-mail");

    private final String configMessagePath;

    BridgeMailType(String configMessagePath) {
        this.configMessagePath = configMessagePath;
    }

    /**
     * Used as the template key when an individual DM is built.
     */
    public String getConfigMessagePath() {
        return configMessagePath;
    }
}
