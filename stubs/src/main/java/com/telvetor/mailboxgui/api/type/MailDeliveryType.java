// Stand-in for the MailboxGUI API (com.telvetor.mailboxgui.api.type): what a delivery carries.
package com.telvetor.mailboxgui.api.type;

public enum MailDeliveryType {
    LETTER, BOOK_LETTER, PACKAGE, COD_PACKAGE, COD_ITEM_CURRENCY_PAYMENT, RETURNED_COD_PACKAGE, MONEY_MAIL
}
