/*
 * Splits help entries into pages of six and clamps requested page numbers into the valid range.
 */
package com.telvetor.mguidiscbridge.command;

import java.util.List;

public final class HelpPagination {
    public static final int PAGE_SIZE = 6;

    private HelpPagination() {
    }

    public static int total(List<String> entries) {
        // Ceiling division with a floor of one: 13 entries give (13+5)/6 = 3 pages, and an empty
        // list still has page 1.
        return Math.max(1, (entries.size() + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    public static int page(String argument, int total) {
        try {
            // A non-numeric argument gives page 1. Out-of-range numbers are clamped: "0" gives 1,
            // and "9" with 3 pages gives 3.
            return Math.max(1, Math.min(Integer.parseInt(argument), total));
        } catch (NumberFormatException exception) {
            return 1;
        }
    }

    public static List<String> slice(List<String> entries, int page) {
        int total = total(entries);
        int safe = Math.max(1, Math.min(page, total));
        int start = (safe - 1) * PAGE_SIZE;
        // Returns a subList view backed by entries, not a copy.
        return entries.subList(start, Math.min(start + PAGE_SIZE, entries.size()));
    }
}
