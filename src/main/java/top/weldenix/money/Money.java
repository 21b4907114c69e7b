/*
 * Holds an amount of a single currency as a long count of the currency's minor units, so
 * arithmetic between two Money values is exact integer math. BigDecimal and string inputs are
 * scaled by the currency's default fraction digits and rounded half-even into that count; amount()
 * scales back. Adding, subtracting and comparing values of different currencies throws through
 * checkCurrency. No public method changes an existing instance; results are new instances, this,
 * or whatever an Operator returns.
 */
package top.weldenix.money;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Currency;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import top.weldenix.util.Strings;

/**
 * 多币种货币表示
 */
@SuppressWarnings("SuspiciousNameCombination")
public final class Money implements Comparable<Money> {
    /**
     * 缺省货币代码
     */
    public final static String KEY_DEFAULT_CURRENCY_CODE = "top.weldenix.money.defaultCurrencyCode";

    // 10的指数次方
    private final static int[] CENTS = {1, 10, 100, 1000};
    /**
     * Custom conversion passed to with(Operator), which returns whatever it builds.
     */
    public interface Operator {
        @Nonnull
        Money apply(@Nonnull Money money);
    }

    /**
     * E.g. 1234 for USD 12.34; alloc by ratios is the only place that changes it after
     * construction.
     */
    private long amount; // 金额, 以货币单位的最小单位为基准表示
    @Nonnull
    private final Currency currency; // 货币代码

    @Nonnull
    public static Money zero() {
        return of(BigDecimal.ZERO, getDefaultCurrency());
    }

    @Nonnull
    public static Money zero(@Nonnull String currencyCode) {
        return zero(Currency.getInstance(currencyCode));
    }

    @Nonnull
    public static Money zero(@Nonnull Currency currency) {
        return of(BigDecimal.ZERO, currency);
    }

    /**
     * Takes the first three characters as the currency code and the rest as the amount, so
     * "USD12.34" parses and toString output reads back; an empty rest gives zero.
     */
    @Nonnull
    public static Money parse(@Nonnull String str) {
        String currencyCode = str.substring(0, 3);
        String amount = str.substring(3);
        return of(amount, Currency.getInstance(currencyCode));
    }

    @Nonnull
    public static Money of(@Nullable BigDecimal amount) {
        return of(amount, getDefaultCurrency());
    }

    @Nonnull
    public static Money of(@Nullable BigDecimal amount, @Nonnull String currencyCode) {
        return of(amount, Currency.getInstance(currencyCode));
    }

    @Nonnull
    public static Money of(@Nullable BigDecimal amount, @Nonnull Currency currency) {
        // A null amount gives zero in that currency.
        return amount == null ? zero(currency) : new Money(amount, currency);
    }

    @Nonnull
    public static Money of(@Nullable String amount) {
        return of(amount, getDefaultCurrency());
    }

    @Nonnull
    public static Money of(@Nullable String amount, @Nonnull String currencyCode) {
        return of(amount, Currency.getInstance(currencyCode));
    }

    @Nonnull
    public static Money of(@Nullable String amount, @Nonnull Currency currency) {
        if (Strings.isNullOrEmpty(amount)) {
            return zero(currency);
        }
        return of(new BigDecimal(amount), currency);
    }

    @Nonnull
    private static Currency getDefaultCurrency() {
        // Read on every call, so changing the property affects later calls; an unset or empty
        // property falls back to the currency of the default locale.
        String currencyCode = System.getProperty(KEY_DEFAULT_CURRENCY_CODE);
        if (Strings.isNullOrEmpty(currencyCode)) {
            return Currency.getInstance(Locale.getDefault());
        }
        return Currency.getInstance(currencyCode);
    }

    private Money(long amount, Currency currency) {
        this.currency = currency;
        this.amount = amount;
    }

    /**
     * With two fraction digits, 12.345 becomes 1234.5 minor units and half-even rounding gives
     * 1234, while 12.355 gives 1236.
     */
    private Money(BigDecimal amount, Currency currency) {
        this.currency = currency;
        // 换算为最小单位后按HALF_EVEN取整
        this.amount = amount.multiply(BigDecimal.valueOf(centFactor()))
                .setScale(0, RoundingMode.HALF_EVEN)
                .longValue();
    }

    /**
     * 数额
     */
    @Nonnull
    public BigDecimal amount() {
        // Scales the count back, e.g. 1234 with two fraction digits gives 12.34.
        return BigDecimal.valueOf(amount, currency.getDefaultFractionDigits());
    }

    /**
     * 货币类型
     */
    @Nonnull
    public Currency currency() {
        return currency;
    }

    /**
     * 累加
     */
    @Nonnull
    public Money add(@Nonnull Money other) {
        checkCurrency(other);
        return new Money(this.amount + other.amount, currency);
    }

    @Nonnull
    public Money add(@Nullable BigDecimal amt) {
        if (amt == null) {
            return this;
        }
        // Works in BigDecimal and re-rounds, so adding 0.005 to 12.34 gives 12.34 again, since
        // 1234.5 rounds half-even to 1234.
        return new Money(amount().add(amt), currency);
    }

    /**
     * 减去
     */
    @Nonnull
    public Money sub(@Nonnull Money other) {
        checkCurrency(other);
        return new Money(amount - other.amount, currency);
    }

    @Nonnull
    public Money sub(@Nullable BigDecimal amt) {
        if (amt == null) {
            return this;
        }
        return new Money(amount().subtract(amt), currency);
    }

    @Nonnull
    public Money mul(@Nonnull String ratio) {
        return mul(new BigDecimal(ratio));
    }

    @Nonnull
    public Money mul(double ratio) {
        // BigDecimal.valueOf uses the double's shortest decimal string, so 0.15 multiplies as
        // exactly 0.15: 10.00 times 0.15 gives 1.50.
        return mul(BigDecimal.valueOf(ratio));
    }

    @Nonnull
    public Money mul(long ratio) {
        return mul(BigDecimal.valueOf(ratio));
    }

    @Nonnull
    public Money mul(@Nonnull BigDecimal ratio) {
        // The constructor rounds the product half-even to minor units.
        return new Money(amount().multiply(ratio), currency);
    }

    /**
     * 尽量平均分为n份
     */
    @Nonnull
    public Money[] alloc(int n) {
        // Splits into n shares differing by at most one minor unit, larger ones first: 1000 minor
        // units over 3 gives 334, 333, 333.
        if (n < 1) {
            throw new IllegalArgumentException("n=" + n);
        }
        // Floor division keeps the remainder at 0..n-1, so -10.00 split 3 ways gives -3.33, -3.33,
        // -3.34.
        Money low = new Money(Math.floorDiv(amount, n), currency);
        // All slots share these two instances.
        Money high = new Money(low.amount + 1, currency);
        Money[] result = new Money[n];
        int remain = (int) Math.floorMod(amount, n);
        for (int i = 0; i < remain; i++) {
            result[i] = high;
        }
        for (int i = remain; i < n; i++) {
            result[i] = low;
        }
        return result;
    }

    /**
     * 按比例分
     */
    @Nonnull
    public Money[] alloc(@Nonnull long[] ratios) {
        if (ratios.length < 1) {
            throw new IllegalArgumentException("ratios.length=" + ratios.length);
        }
        long total = 0;
        for (long ratio : ratios) {
            total += ratio;
        }
        // Leftover is what the rounded-down shares miss, e.g. 100 minor units with ratios 1, 1, 1
        // gives 33 each and a leftover of 1, so the first share becomes 34.
        long remain = amount;
        Money[] result = new Money[ratios.length];
        for (int i = 0; i < result.length; i++) {
            // Shares round down, also for a negative amount, so the leftover is never negative.
            result[i] = new Money(Math.floorDiv(amount * ratios[i], total), currency);
            remain -= result[i].amount;
        }
        // 余数依次补到前面几份
        for (int i = 0; i < remain; i++) {
            result[i].amount += 1;
        }
        return result;
    }

    @Nonnull
    public Money with(BigDecimal amount) {
        return amount == null ? zero(currency) : new Money(amount, currency);
    }

    /**
     * 自定义Money转换规则
     */
    @Nonnull
    public Money with(@Nonnull Operator op) {
        return op.apply(this);
    }

    @Override
    public int compareTo(@Nonnull Money other) {
        // Mixed currencies throw IllegalStateException here, and so do gt, lt, gte and lte, which
        // all go through compareTo.
        checkCurrency(other);
        return Long.compare(this.amount, other.amount);
    }

    public boolean gt(@Nonnull Money other) {
        return compareTo(other) > 0;
    }

    public boolean lt(@Nonnull Money other) {
        return compareTo(other) < 0;
    }

    public boolean gte(@Nonnull Money other) {
        return !lt(other);
    }

    public boolean lte(@Nonnull Money other) {
        return !gt(other);
    }

    @Override
    public int hashCode() {
        return (int) (amount ^ (amount >>> 32));
    }

    @Override
    public String toString() {
        return format("");
    }

    @Nonnull
    public String format(@Nonnull String separator) {
        // Joins code, separator and plain amount; with an empty separator this is the form parse
        // reads.
        return currency.getCurrencyCode() + separator + amount().toPlainString();
    }

    @Override
    public boolean equals(Object other) {
        if (other == null) {
            return false;
        }
        return other instanceof Money && equals((Money) other);
    }

    public boolean equals(@Nonnull Money other) {
        // Equal when currency and minor-unit count match, so 1.0 and 1.00 in the same currency are
        // equal.
        return currency.equals(other.currency) && amount == other.amount;
    }

    private int centFactor() {
        int digits = currency.getDefaultFractionDigits();
        assert digits >= 0;
        // Only currencies with 0 to 3 default fraction digits fit the four CENTS entries; e.g. 2
        // digits gives factor 100.
        return CENTS[digits];
    }

    private void checkCurrency(Money other) {
        if (!this.currency.equals(other.currency)) {
            throw new IllegalStateException("Currency mismatch: "
                    + this.currency.getCurrencyCode() + "/" + other.currency.getCurrencyCode());
        }
    }
}
