/*
 * Decides which subcommand names a sender may see or run, given a permission predicate.
 * playerCommand answers for one name. root builds the top-level suggestion list by asking
 * playerCommand about each player subcommand in a fixed order, then appends admin and update.
 * admin builds the admin-level list. Feature names supplied by the caller are appended after the
 * built-in entries.
 */
package com.telvetor.mguidiscbridge.command;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public final class CommandTabPolicy {

    private CommandTabPolicy() {
    }

    /**
     * Non-players, and senders without the base use node, get false for every name. Names not
     * matched by a case fall through to the default list, so guide needs only the use node, while
     * help or any unknown name returns false here.
     */
    public static boolean playerCommand(String name, boolean player, Predicate<String> permitted) {
        if (!player || !permitted.test("mailboxguidiscbridge.use")) return false;
        return switch (name) {
            case "online" -> permitted.test("mailboxguidiscbridge.online");
            case "ignore", "unignore", "ignorelist" -> permitted.test("mailboxguidiscbridge.ignore");
            case "ignoreadmin", "unignoreadmin" -> permitted.test("mailboxguidiscbridge.ignoreadmin");
            default -> List.of("guide", "status", "enable", "disable", "language").contains(name);
        };
    }

    public static List<String> root(boolean player, Predicate<String> permitted) {
        return root(player, permitted, List.of());
    }

    /**
     * The help entry is always first, and the other entries follow the order of the fixed list
     * below.
     */
    public static List<String> root(boolean player, Predicate<String> permitted, List<String> features) {
        List<String> result = new ArrayList<>(List.of("help"));
        for (String name : List.of(
                "guide", "status", "enable", "disable", "online", "language", "ignore",
                "unignore", "ignorelist", "ignoreadmin", "unignoreadmin")) {
            if (playerCommand(name, player, permitted)) result.add(name);
        }
        // admin is offered even without the admin node whenever the caller passes feature names,
        // so users who hold only feature access can still reach them.
        if (permitted.test("mailboxguidiscbridge.admin") || !features.isEmpty()) result.add("admin");
        if (permitted.test("mailboxguidiscbridge.admin.update")) result.add("update");
        return result;
    }

    public static List<String> admin(Predicate<String> permitted, List<String> features) {
        // Without the admin node, only the caller's feature names come back, as an immutable copy
        // with no help or built-in entries.
        if (!permitted.test("mailboxguidiscbridge.admin")) return List.copyOf(features);
        List<String> result = new ArrayList<>();
        result.add("help");
        if (permitted.test("mailboxguidiscbridge.admin.playercommands")) {
            result.add("playercommands");
        }
        if (permitted.test("mailboxguidiscbridge.admin.status")) result.add("status");
        if (permitted.test("mailboxguidiscbridge.admin.mode")) result.add("mode");
        if (permitted.test("mailboxguidiscbridge.admin.reload")) result.add("reload");
        if (permitted.test("mailboxguidiscbridge.admin.update")) result.add("update");
        // Holding the update node also makes updatecheck available.
        if (permitted.test("mailboxguidiscbridge.admin.updatecheck")
                || permitted.test("mailboxguidiscbridge.admin.update")) {
            result.add("updatecheck");
        }
        if (permitted.test("mailboxguidiscbridge.admin.test")) {
            result.addAll(List.of("testdm", "testchannel"));
        }
        result.addAll(features);
        return result;
    }
}
