/*
 * Carries selections saved against a fixed table of old channel names over to a new catalog, given
 * as rows of names, by exact name match. Global numbers are 1-based and count across rows in
 * order, for both the old table and the new rows. remapGlobals converts a comma-separated list of
 * old global numbers, and remapSelection converts one old group and item pair. Names not found in
 * the new rows are dropped, or the method returns null.
 */
package com.fentetor.tv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Remaps exact pre-update user selections to the shipped catalog by the
 * embedded old channel names.
 */
final class CatalogMigration {
    /**
     * Row sizes define the old global numbering; the first row has 6 names, so old global 7 is the
     * first name of the second row.
     */
    private static final List<List<String>> OLD_NAMES = immutableRows(new String[][] {
            {"T SPORTS HD", "BTV", "SOMOY TV", "PTV SPORTS", "T SPORTS UHD",
                "UNITES SPORTS 2HD"},
            {"T SPORTS", "SOMOY TV", "BTV", "PTV SPORTS", "A SPORTS",
                "STAR SPORTS SELECT", "STAR SPORTS SELECT 2",
                "STAR SPORTS 2", "STAR SPORTS 1", "SONY SPORTS 3",
                "SONY SPORTS 5", "BEIN SPORTS1ENG"},
            {"JALSHA MOVIES", "SONY AATH", "STAR JALSHA"},
            {"SONY HD", "COLORS HD", "SONY MAX", "STAR PLUS"},
            {"ALJAZEERA NEWS", "BBC WORLD"},
            {"SANGEET BANGLA", "9XM"},
            {"DISCOVERY KIDS", "CARTOON NETWORK"},
            {"AND PICTURE", "STAR MOVIES HD", "DISCOVERY", "NAT GEO"}
    });

    private CatalogMigration() {}

    /**
     * Maps comma-separated 1-based global channel numbers. Names that are absent
     * from the catalog are omitted.
     */
    static String remapGlobals(String oldGlobals, String[][] catalogRows) {
        // Null or blank input yields an empty string.
        if (oldGlobals == null || oldGlobals.trim().isEmpty()) return "";
        // Keeps first-seen order and drops duplicates, e.g. old numbers 2 and 9 hold the same
        // name, so both map to one new number and it appears once.
        Set<Integer> mapped = new LinkedHashSet<>();
        for (String raw : oldGlobals.split(",")) {
            int old;
            try {
                // Tokens are trimmed; non-numeric tokens are skipped, and out-of-range numbers
                // give a null name that findExact ignores.
                old = Integer.parseInt(raw.trim());
            } catch (NumberFormatException malformed) {
                continue;
            }
            String name = oldNameForGlobal(old);
            int[] selection = findExact(name, catalogRows);
            if (selection != null) mapped.add(selection[2]);
        }
        StringBuilder csv = new StringBuilder();
        for (int global : mapped) {
            if (csv.length() > 0) csv.append(',');
            csv.append(global);
        }
        return csv.toString();
    }

    /** Maps an old group/channel position, or returns null if unavailable. */
    static int[] remapSelection(int oldGroup, int oldItem,
            String[][] catalogRows) {
        // Out-of-range old group or item indexes return null.
        if (oldGroup < 0 || oldGroup >= OLD_NAMES.size()) return null;
        List<String> row = OLD_NAMES.get(oldGroup);
        if (oldItem < 0 || oldItem >= row.size()) return null;
        int[] selection = findExact(row.get(oldItem), catalogRows);
        // Drops the global number and returns only {group, item}.
        return selection == null ? null : new int[] {selection[0], selection[1]};
    }

    private static String oldNameForGlobal(int global) {
        // Subtracts each row's size until the number fits, e.g. 8 becomes 2 after the 6-name first
        // row and gives that row's second name; numbers below 1 or past the total return null.
        if (global < 1) return null;
        for (List<String> row : OLD_NAMES) {
            if (global <= row.size()) return row.get(global - 1);
            global -= row.size();
        }
        return null;
    }

    /** Returns {group, item, global} for an exact, case-sensitive channel-name match. */
    private static int[] findExact(String name, String[][] catalogRows) {
        // Returns the first match in row order; null rows are skipped and add nothing to the
        // global count.
        if (name == null || catalogRows == null) return null;
        int global = 0;
        for (int group = 0; group < catalogRows.length; group++) {
            String[] row = catalogRows[group];
            if (row == null) continue;
            for (int item = 0; item < row.length; item++) {
                if (name.equals(row[item])) return new int[] {group, item, global + 1};
                global++;
            }
        }
        return null;
    }

    /**
     * Copies each row into an unmodifiable list inside an unmodifiable outer list.
     */
    private static List<List<String>> immutableRows(String[][] source) {
        List<List<String>> rows = new ArrayList<>();
        for (String[] row : source) {
            rows.add(Collections.unmodifiableList(new ArrayList<>(Arrays.asList(row))));
        }
        return Collections.unmodifiableList(rows);
    }
}
