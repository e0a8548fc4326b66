/*
 * Checks identity card numbers and works out age from the birth date they contain.
 */
package com.fensatec.libbase;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;

/** 身份证号码校验（GB 11643）与年龄 */
public class IdCardUtil {
    private static final String CHECK_CODES = "10X98765432";

    public static boolean isValidCard(String id) {
        // For 18 characters, digit i has weight 2^(17-i) mod 11, which is 7 for the first digit
        // and 2 for the seventeenth. The sum mod 11 then indexes CHECK_CODES to give the required
        // last character.
        if (id.matches("\\d{17}[\\dX]")) {
            int sum = 0;
            // 第 i 位的权重为 2^(17-i) mod 11
            for (int i = 0; i < 17; i++) sum += (id.charAt(i) - '0') * ((1 << (17 - i)) % 11);
            if (id.charAt(17) != CHECK_CODES.charAt(sum % 11)) return false;
        } else if (!id.matches("\\d{15}")) {
            return false;
        }
        LocalDate birth = birthDate(id);
        return birth != null && !birth.isAfter(LocalDate.now());
    }

    /** 从出生日期到今天的整岁数 */
    public static int getAgeByCard(String id) {
        LocalDate birth = birthDate(id);
        return birth == null ? 0 : Period.between(birth, LocalDate.now()).getYears();
    }

    private static LocalDate birthDate(String id) {
        try {
            // For 15 digits, "19" is put before digits 6 to 11, so 900101 becomes 1990-01-01. A
            // date that cannot exist makes the parse throw, which yields null.
            return LocalDate.parse(id.length() == 15 ? "19" + id.substring(6, 12) : id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (Exception e) {
            return null;
        }
    }
}
