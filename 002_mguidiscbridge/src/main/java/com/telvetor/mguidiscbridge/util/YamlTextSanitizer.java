/*
 * Removes characters YAML parsers reject: control characters below 0x20 except tab, line feed and
 * carriage return, and every character from 0x7F to 0x9F.
 */
package com.telvetor.mguidiscbridge.util;

public final class YamlTextSanitizer {
    private YamlTextSanitizer() {
    }

    public static String removeInvalidYamlControlCharacters(String input) {
        if (input == null || input.isEmpty()) {
            return input;
        }

        // Allocated only at the first removed character, copying the clean prefix; if nothing is
        // removed the input object itself comes back, e.g. 'x', DEL, 'y' gives 'xy'.
        StringBuilder output = null;
        for (int index = 0; index < input.length(); index++) {
            char character = input.charAt(index);
            if (isInvalidYamlControlCharacter(character)) {
                if (output == null) {
                    output = new StringBuilder(input.length());
                    output.append(input, 0, index);
                }
                continue;
            }
            if (output != null) {
                output.append(character);
            }
        }
        return output == null ? input : output.toString();
    }

    private static boolean isInvalidYamlControlCharacter(char character) {
        return (character < 0x20 && character != '\n' && character != '\r' && character != '\t')
            || (character >= 0x7F && character <= 0x9F);
    }
}
