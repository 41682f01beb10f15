// Stand-in for the MailboxGUI API (com.telvetor.mailboxgui.api.type): who started a delivery.
package com.telvetor.mailboxgui.api.type;

public enum MailDeliveryOrigin {
    PLAYER, ADMIN, API, SYSTEM
}
