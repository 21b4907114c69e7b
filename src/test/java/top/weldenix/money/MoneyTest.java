/*
 * Tests Money parsing, arithmetic, comparison and allocation, half-even rounding to each
 * currency's minor units, and the rules for currency mismatch and the default currency taken from
 * a system property.
 */
package top.weldenix.money;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Currency;

import org.junit.After;
import org.junit.Test;

public class MoneyTest {

    @After
    public void clearDefault() {
        // Clears the default currency property after each test so it cannot leak into the next
        // one.
        System.clearProperty(Money.KEY_DEFAULT_CURRENCY_CODE);
    }

    private static String[] texts(Money[] parts) {
        String[] out = new String[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = parts[i].toString();
        }
        return out;
    }

    @Test
    public void parseArithmeticAndAllocation() {
        Money m = Money.parse("USD12.34");
        assertEquals("USD12.34", m.toString());
        // Amounts are rounded to the currency's minor units, so 1.0 and 1.00 compare equal.
        assertEquals(Money.of("1.0", "USD"), Money.of("1.00", "USD"));
        assertEquals("USD13.44", m.add(Money.of("1.10", "USD")).toString());
        assertEquals("USD11.24", m.sub(Money.of("1.1", "USD")).toString());
        // 12.34 × 0.5 = 6.17 exactly, so no rounding is needed.
        assertEquals("USD6.17", m.mul("0.5").toString());
        assertTrue(m.gt(Money.zero("USD")));

        // 1000 cents split three ways is 333 each with one cent left over, and that cent goes to
        // the first share.
        assertArrayEquals(new String[]{"USD3.34", "USD3.33", "USD3.33"}, texts(Money.of("10", "USD").alloc(3)));
        assertArrayEquals(new String[]{"USD0.34", "USD0.33", "USD0.33"},
                texts(Money.of("1", "USD").alloc(new long[]{1, 1, 1})));
        // For negative amounts the leftover cent lands on the last share instead.
        assertArrayEquals(new String[]{"USD-3.33", "USD-3.33", "USD-3.34"}, texts(Money.of("-10", "USD").alloc(3)));
        assertArrayEquals(new String[]{"USD-0.33", "USD-0.33", "USD-0.34"},
                texts(Money.of("-1", "USD").alloc(new long[]{1, 1, 1})));
    }

    @Test
    public void roundsHalfEvenToMinorUnits() {
        // Half-even rounding: 0.125 goes down to 0.12 and 0.135 goes up to 0.14, in each case
        // toward the even digit.
        assertEquals("USD0.12", Money.of("0.125", "USD").toString());
        assertEquals("USD0.14", Money.of("0.135", "USD").toString());
        // 0.05 × 0.5 = 0.025, which rounds half-even to 0.02.
        assertEquals("USD0.02", Money.of("0.05", "USD").mul(0.5).toString());
        // JPY has no minor units, so 12.5 rounds half-even to 12.
        assertEquals("JPY12", Money.of("12.5", "JPY").toString());
        // 1.00 + 0.005 = 1.005, which rounds back to 1.00.
        assertEquals("USD1.00", Money.of("1", "USD").add(new java.math.BigDecimal("0.005")).toString());
    }

    @Test
    public void currencyRules() {
        assertThrows(IllegalStateException.class, () -> Money.of("1", "USD").add(Money.of("1", "EUR")));
        assertThrows(IllegalStateException.class, () -> Money.of("1", "USD").compareTo(Money.of("1", "EUR")));
        // Once set, this property supplies the currency for amount-only factories. A null amount
        // string yields zero.
        System.setProperty(Money.KEY_DEFAULT_CURRENCY_CODE, "EUR");
        assertEquals(Currency.getInstance("EUR"), Money.of("2.5").currency());
        assertEquals("EUR0.00", Money.zero().toString());
        assertEquals("EUR0.00", Money.of((String) null).toString());
    }
}
