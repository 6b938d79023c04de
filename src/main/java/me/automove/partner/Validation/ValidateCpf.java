/*
 * Recomputes a CPF's two check digits with checkDigit and compares them with its last two digits.
 */
package me.automove.partner.Validation;

/**
 * Checks the two check digits of a CPF given as 11 digits.
 */
public class ValidateCpf {

    public static boolean isCPF(String cpf) {
        // eleven equal digits pass the arithmetic but are not valid numbers
        if (!cpf.matches("\\d{11}") || cpf.matches("(\\d)\\1{10}")) {
            return false;
        }
        return checkDigit(cpf, 9) == cpf.charAt(9) - '0' && checkDigit(cpf, 10) == cpf.charAt(10) - '0';
    }

    // The digit after the first `length` digits: their sum weighted from length + 1 down to 2.
    private static int checkDigit(String cpf, int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += (cpf.charAt(i) - '0') * (length + 1 - i);
        }
        // For 52998224725 the first nine digits weigh to 295, and 2950 % 11 is 2, the tenth digit;
        // the ten-digit pass gives 347 and 5, the eleventh. A rest of 10 counts as 0.
        int rest = (sum * 10) % 11;
        return rest == 10 ? 0 : rest;
    }
}
